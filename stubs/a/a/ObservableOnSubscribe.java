// Stands in for io.reactivex.ObservableOnSubscribe under the shrunk package a.a; a.a.Observable
// hands it on to RxJava 2.
package a.a;

public interface ObservableOnSubscribe<T> {
    void subscribe(ObservableEmitter<T> emitter) throws Exception;
}
