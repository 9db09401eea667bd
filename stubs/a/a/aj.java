// Stands in for the shrunk name a.a.aj of io.reactivex.SingleOnSubscribe; ag.a(aj) hands it on
// to RxJava 2.
package a.a;

public interface aj<T> {
    /** subscribe */
    void a(ah<T> emitter) throws Exception;
}
