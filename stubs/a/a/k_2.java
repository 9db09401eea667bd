// Stands in for the shrunk name a.a.k_2 of io.reactivex.Flowable and hands on to RxJava 2.
package a.a;

import a.a.c.Disposable;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.List;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;

public class k_2<T> extends Flowable<T> {
    private final Publisher<? extends T> source;

    k_2(Publisher<? extends T> source) {
        this.source = source;
    }

    public static <T> k_2<T> fromPublisher(Publisher<? extends T> source) {
        return source instanceof k_2 ? (k_2<T>) source : new k_2<T>(source);
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> subscriber) {
        source.subscribe(subscriber);
    }

    /** just */
    public static <T> k_2<T> b(T item) {
        return fromPublisher(Flowable.just(item));
    }

    /** fromIterable */
    public static <T> k_2<T> e(Iterable<? extends T> source) {
        return fromPublisher(Flowable.fromIterable(source));
    }

    /** compose */
    @SuppressWarnings("unchecked")
    public final k_2<T> a(SchedulerTransformer<? super T> composer) {
        return fromPublisher(compose((SchedulerTransformer<T>) composer));
    }

    /**
     * compose, without the upstream check: AddRecordActivity composes a flatMap to k_2<?> with
     * JZApp.<Result<Object>>workerFThreadChange().
     */
    @SuppressWarnings("unchecked")
    public final <R> k_2<R> a(FlowableTransformer<?, ? extends R> composer) {
        return fromPublisher(compose((FlowableTransformer<T, R>) (FlowableTransformer) composer));
    }

    /** observeOn */
    public final k_2<T> a(Scheduler scheduler) {
        return fromPublisher(observeOn(scheduler));
    }

    /** filter */
    public final k_2<T> c(Predicate<? super T> predicate) {
        return fromPublisher(filter(predicate));
    }

    /** subscribeOn */
    public final k_2<T> c(Scheduler scheduler) {
        return fromPublisher(subscribeOn(scheduler));
    }

    /** unsubscribeOn */
    public final k_2<T> f(Scheduler scheduler) {
        return fromPublisher(unsubscribeOn(scheduler));
    }

    /** subscribeWith */
    public final <E extends Subscriber<? super T>> E f(E subscriber) {
        return subscribeWith(subscriber);
    }

    /** flatMap */
    public final <R> k_2<R> i(Function<? super T, ? extends Publisher<? extends R>> mapper) {
        return fromPublisher(flatMap(mapper));
    }

    /** subscribe(onNext) */
    public final Disposable k(Consumer<? super T> onNext) {
        return Disposable.wrap(subscribe(onNext));
    }

    /** map */
    public final <R> k_2<R> o(Function<? super T, ? extends R> mapper) {
        return fromPublisher(map(mapper));
    }

    /** toList */
    public final ag<List<T>> R() {
        return ag.wrap(toList());
    }
}
