// Stands in for the shrunk name a.a.ah of io.reactivex.SingleEmitter and hands on to the RxJava 2
// emitter.
package a.a;

import io.reactivex.SingleEmitter;

public final class ah<T> {
    private final SingleEmitter<T> emitter;

    ah(SingleEmitter<T> emitter) {
        this.emitter = emitter;
    }

    /** onSuccess */
    public void a(T value) {
        emitter.onSuccess(value);
    }

    /** onError */
    public void a(Throwable error) {
        emitter.onError(error);
    }
}
