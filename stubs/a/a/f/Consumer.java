// Stands in for io.reactivex.functions.Consumer under the shrunk package a.a.f (RxJava 2).
package a.a.f;

public interface Consumer<T> extends io.reactivex.functions.Consumer<T> {
}
