// Stands in for the shrunk name a.a.ac of io.reactivex.ObservableSource (RxJava 2).
package a.a;

import io.reactivex.ObservableSource;

public interface ac<T> extends ObservableSource<T> {
}
