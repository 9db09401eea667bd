// Stands in for io.reactivex.Maybe under the shrunk package a.a (its shrunk name does not occur
// in the app; ag.a(Predicate) returns it) and hands on to RxJava 2.
package a.a;

import a.a.c.Disposable;

import io.reactivex.MaybeObserver;
import io.reactivex.MaybeSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public class Maybe<T> extends io.reactivex.Maybe<T> {
    private final MaybeSource<T> source;

    Maybe(MaybeSource<T> source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(MaybeObserver<? super T> observer) {
        source.subscribe(observer);
    }

    /** subscribe(onSuccess) */
    public final Disposable e(Consumer<? super T> onSuccess) {
        return Disposable.wrap(subscribe(onSuccess));
    }

    /** map */
    public final <R> Maybe<R> j(Function<? super T, ? extends R> mapper) {
        return new Maybe<R>(map(mapper));
    }
}
