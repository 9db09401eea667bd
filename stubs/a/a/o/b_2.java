// Stands in for the shrunk name a.a.o.b_2 of io.reactivex.subscribers.DisposableSubscriber and
// hands on to it.
package a.a.o;

import a.a.c.Disposable;

import io.reactivex.subscribers.DisposableSubscriber;

public abstract class b_2<T> extends DisposableSubscriber<T> implements Disposable {
    /** onNext */
    public abstract void a(T t);

    /** onError */
    public abstract void a(Throwable t);

    /** onComplete */
    public abstract void i_();

    @Override
    public final void onNext(T t) {
        a(t);
    }

    @Override
    public final void onError(Throwable t) {
        a(t);
    }

    @Override
    public final void onComplete() {
        i_();
    }
}
