// Stands in for the shrunk name a.a.f.r of io.reactivex.functions.Predicate and hands its shrunk
// method on to RxJava 2's test.
package a.a.f;

public interface r<T> extends io.reactivex.functions.Predicate<T> {
    /** test */
    boolean b_(T t) throws Exception;

    @Override
    default boolean test(T t) throws Exception {
        return b_(t);
    }
}
