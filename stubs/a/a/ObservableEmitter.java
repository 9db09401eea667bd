// Stands in for io.reactivex.ObservableEmitter under the shrunk package a.a and hands on to the
// RxJava 2 emitter.
package a.a;

public final class ObservableEmitter<T> {
    private final io.reactivex.ObservableEmitter<T> emitter;

    ObservableEmitter(io.reactivex.ObservableEmitter<T> emitter) {
        this.emitter = emitter;
    }

    public void onNext(T value) {
        emitter.onNext(value);
    }

    public void onError(Throwable error) {
        emitter.onError(error);
    }

    public void onComplete() {
        emitter.onComplete();
    }
}
