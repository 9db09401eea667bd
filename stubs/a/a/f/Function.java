// Stands in for io.reactivex.functions.Function under the shrunk package a.a.f (RxJava 2).
package a.a.f;

public interface Function<T, R> extends io.reactivex.functions.Function<T, R> {
}
