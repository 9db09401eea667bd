// Stands in for io.reactivex.Observable under the shrunk package a.a (the same class as a.a.y)
// and hands on to RxJava 2.
package a.a;

import io.reactivex.ObservableSource;

public class Observable<T> extends y<T> {
    Observable(ObservableSource<T> source) {
        super(source);
    }

    public static <T> Observable<T> create(final ObservableOnSubscribe<T> source) {
        return new Observable<T>(io.reactivex.Observable.create(new io.reactivex.ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(io.reactivex.ObservableEmitter<T> emitter) throws Exception {
                source.subscribe(new ObservableEmitter<T>(emitter));
            }
        }));
    }

    public static <T> Observable<T> just(T item) {
        return new Observable<T>(io.reactivex.Observable.just(item));
    }
}
