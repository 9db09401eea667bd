// Stands in for the shrunk name a.a.z of io.reactivex.ObservableEmitter and hands on to the
// RxJava 2 emitter.
package a.a;

import io.reactivex.ObservableEmitter;

public final class z<T> {
    private final ObservableEmitter<T> emitter;

    z(ObservableEmitter<T> emitter) {
        this.emitter = emitter;
    }

    /** onNext */
    public void a(T value) {
        emitter.onNext(value);
    }

    /** onError */
    public void a(Throwable error) {
        emitter.onError(error);
    }

    /** onComplete */
    public void s_() {
        emitter.onComplete();
    }
}
