// Stands in for the shrunk name a.a.f.h of io.reactivex.functions.Function (RxJava 2).
package a.a.f;

public interface h<T, R> extends io.reactivex.functions.Function<T, R> {
}
