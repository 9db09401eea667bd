// Stands in for the shrunk name a.a.c.b_2 of io.reactivex.disposables.CompositeDisposable and
// hands on to it.
package a.a.c;

import io.reactivex.disposables.CompositeDisposable;

public final class b_2 implements Disposable {
    private final CompositeDisposable disposables = new CompositeDisposable();

    /** add */
    public boolean a(io.reactivex.disposables.Disposable disposable) {
        return disposables.add(disposable);
    }

    @Override
    public void dispose() {
        disposables.dispose();
    }

    @Override
    public boolean isDisposed() {
        return disposables.isDisposed();
    }
}
