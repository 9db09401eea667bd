// Stands in for the shrunk name a.a.ag of io.reactivex.Single and hands on to RxJava 2.
package a.a;

import a.a.c.Disposable;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

public class ag<T> extends Single<T> implements al<T> {
    private final SingleSource<T> source;

    ag(SingleSource<T> source) {
        this.source = source;
    }

    public static <T> ag<T> wrap(SingleSource<T> source) {
        return source instanceof ag ? (ag<T>) source : new ag<T>(source);
    }

    @Override
    protected void subscribeActual(SingleObserver<? super T> observer) {
        source.subscribe(observer);
    }

    /** create */
    public static <T> ag<T> a(final aj<T> source) {
        return wrap(Single.create(new io.reactivex.SingleOnSubscribe<T>() {
            @Override
            public void subscribe(io.reactivex.SingleEmitter<T> emitter) throws Exception {
                source.a(new ah<T>(emitter));
            }
        }));
    }

    /** concat */
    public static <T> k_2<T> a(SingleSource<? extends T> source1, SingleSource<? extends T> source2) {
        return k_2.fromPublisher(Single.concat(source1, source2));
    }

    /** just */
    public static <T> ag<T> b(T item) {
        return wrap(Single.just(item));
    }

    /** compose */
    public final <R> ag<R> a(SingleTransformer<? super T, ? extends R> transformer) {
        return wrap(compose(transformer));
    }

    /** flatMap */
    public final <R> ag<R> a(Function<? super T, ? extends SingleSource<? extends R>> mapper) {
        return wrap(flatMap(mapper));
    }

    /** onErrorResumeNext */
    public final ag<T> a(Single<? extends T> resumeSingleInCaseOfError) {
        return wrap(onErrorResumeNext(resumeSingleInCaseOfError));
    }

    /** observeOn */
    public final ag<T> a(Scheduler scheduler) {
        return wrap(observeOn(scheduler));
    }

    /** filter */
    public final Maybe<T> a(Predicate<? super T> predicate) {
        return new Maybe<T>(filter(predicate));
    }

    /** zipWith */
    public final <U, R> ag<R> a(SingleSource<U> other, BiFunction<? super T, ? super U, ? extends R> zipper) {
        return wrap(zipWith(other, zipper));
    }

    /** subscribe(onSuccess, onError) */
    public final Disposable a(Consumer<? super T> onSuccess, Consumer<? super Throwable> onError) {
        return Disposable.wrap(subscribe(onSuccess, onError));
    }

    /** subscribeOn */
    public final ag<T> b(Scheduler scheduler) {
        return wrap(subscribeOn(scheduler));
    }

    /** unsubscribeOn */
    public final ag<T> c(Scheduler scheduler) {
        return wrap(unsubscribeOn(scheduler));
    }

    /** doOnSuccess */
    public final ag<T> c(Consumer<? super T> onSuccess) {
        return wrap(doOnSuccess(onSuccess));
    }

    /** blockingGet */
    public final T d() {
        return blockingGet();
    }

    /** doOnError */
    public final ag<T> d(Consumer<? super Throwable> onError) {
        return wrap(doOnError(onError));
    }

    /** subscribe(onSuccess) */
    public final Disposable e(Consumer<? super T> onSuccess) {
        return Disposable.wrap(subscribe(onSuccess));
    }

    /** subscribe() */
    public final Disposable g() {
        return Disposable.wrap(subscribe());
    }

    /** map */
    public final <R> ag<R> h(Function<? super T, ? extends R> mapper) {
        return wrap(map(mapper));
    }

    /** toFlowable */
    public final k_2<T> i() {
        return k_2.fromPublisher(toFlowable());
    }

    /** toObservable */
    public final y<T> l() {
        return y.wrap(toObservable());
    }
}
