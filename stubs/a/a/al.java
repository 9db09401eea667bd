// Stands in for the shrunk name a.a.al of io.reactivex.SingleSource (RxJava 2).
package a.a;

import io.reactivex.SingleSource;

public interface al<T> extends SingleSource<T> {
}
