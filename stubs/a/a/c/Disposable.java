// Stands in for io.reactivex.disposables.Disposable under the shrunk package a.a.c, with its
// shrunk members, and hands on to the RxJava 2 one.
package a.a.c;

public interface Disposable extends io.reactivex.disposables.Disposable {
    /** dispose */
    default void t_() {
        dispose();
    }

    /** isDisposed */
    default boolean n_() {
        return isDisposed();
    }

    static Disposable wrap(final io.reactivex.disposables.Disposable disposable) {
        return new Disposable() {
            @Override
            public void dispose() {
                disposable.dispose();
            }

            @Override
            public boolean isDisposed() {
                return disposable.isDisposed();
            }
        };
    }
}
