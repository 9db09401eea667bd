/*
 * Runs a reactive chain's subscription on one scheduler and delivers its results on another. One
 * instance works for a Single, an Observable or a Flowable, whichever it is composed into.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;

import org.reactivestreams.Publisher;

/**
 * The one type that JZApp's worker*ThreadChange() return: the RxJava 2 Single, Observable and
 * Flowable transformer at once, so each of their compose(...) takes it. It hands on to subscribeOn
 * and observeOn.
 */
public final class SchedulerTransformer<T>
        implements SingleTransformer<T, T>, ObservableTransformer<T, T>, FlowableTransformer<T, T> {
    private final Scheduler subscribeOn;
    private final Scheduler observeOn;

    /**
     * Both schedulers are stored as given. The transformer keeps no state for any one stream, so
     * the same instance can be reused for many streams of T.
     */
    public SchedulerTransformer(Scheduler subscribeOn, Scheduler observeOn) {
        this.subscribeOn = subscribeOn;
        this.observeOn = observeOn;
    }

    @Override
    public SingleSource<T> apply(Single<T> upstream) {
        // subscribeOn decides where the source is subscribed, so operators placed before compose
        // usually run on that scheduler. observeOn then moves emissions, so the subscriber runs on
        // the second scheduler. The Observable and Flowable overloads below follow the same order.
        return upstream.subscribeOn(subscribeOn).observeOn(observeOn);
    }

    @Override
    public ObservableSource<T> apply(io.reactivex.Observable<T> upstream) {
        return upstream.subscribeOn(subscribeOn).observeOn(observeOn);
    }

    @Override
    public Publisher<T> apply(Flowable<T> upstream) {
        return upstream.subscribeOn(subscribeOn).observeOn(observeOn);
    }
}
