// Stands in for the shrunk name a.a.y of io.reactivex.Observable and hands on to RxJava 2.
package a.a;

import a.a.c.Disposable;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class y<T> extends Observable<T> implements ac<T> {
    private final ObservableSource<T> source;

    y(ObservableSource<T> source) {
        this.source = source;
    }

    public static <T> y<T> wrap(ObservableSource<T> source) {
        return source instanceof y ? (y<T>) source : new y<T>(source);
    }

    @Override
    protected void subscribeActual(Observer<? super T> observer) {
        source.subscribe(observer);
    }

    /** create */
    public static <T> y<T> a(final aa<T> source) {
        return wrap(Observable.create(new io.reactivex.ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(io.reactivex.ObservableEmitter<T> emitter) throws Exception {
                source.subscribe(new z<T>(emitter));
            }
        }));
    }

    /** just */
    public static <T> y<T> b(T item) {
        return wrap(Observable.just(item));
    }

    /** timer */
    public static y<Long> b(long delay, TimeUnit unit, Scheduler scheduler) {
        return wrap(Observable.timer(delay, unit, scheduler));
    }

    /** compose */
    public final <R> y<R> a(ObservableTransformer<? super T, ? extends R> composer) {
        return wrap(compose(composer));
    }

    /** subscribe(onNext, onError) */
    public final Disposable b(Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
        return Disposable.wrap(subscribe(onNext, onError));
    }

    /** blockingFirst */
    public final T f() {
        return blockingFirst();
    }

    /** flatMap */
    public final <R> y<R> i(Function<? super T, ? extends ObservableSource<? extends R>> mapper) {
        return wrap(flatMap(mapper));
    }

    /** forEach */
    public final Disposable j(Consumer<? super T> onNext) {
        return Disposable.wrap(forEach(onNext));
    }

    /** subscribe(onNext) */
    public final Disposable k(Consumer<? super T> onNext) {
        return Disposable.wrap(subscribe(onNext));
    }

    /** map */
    public final <R> y<R> o(Function<? super T, ? extends R> mapper) {
        return wrap(map(mapper));
    }

    /** toList */
    public final ag<List<T>> N() {
        return ag.wrap(toList());
    }
}
