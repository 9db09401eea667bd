// Stands in for the shrunk name a.a.f.g of io.reactivex.functions.Consumer (RxJava 2).
package a.a.f;

public interface g<T> extends io.reactivex.functions.Consumer<T> {
}
