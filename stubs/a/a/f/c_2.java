// Stands in for the shrunk name a.a.f.c_2 of io.reactivex.functions.BiFunction and hands its
// shrunk method on to RxJava 2's apply.
package a.a.f;

public interface c_2<T1, T2, R> extends io.reactivex.functions.BiFunction<T1, T2, R> {
    /** apply */
    R a(T1 t1, T2 t2) throws Exception;

    @Override
    default R apply(T1 t1, T2 t2) throws Exception {
        return a(t1, t2);
    }
}
