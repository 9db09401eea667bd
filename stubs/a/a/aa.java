// Stands in for the shrunk name a.a.aa of io.reactivex.ObservableOnSubscribe; y.a(aa) hands it on
// to RxJava 2.
package a.a;

public interface aa<T> {
    void subscribe(z<T> emitter) throws Exception;
}
