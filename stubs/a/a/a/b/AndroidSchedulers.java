// Stands in for io.reactivex.android.schedulers.AndroidSchedulers under the shrunk package
// a.a.a.b and hands on to RxAndroid.
package a.a.a.b;

import io.reactivex.Scheduler;

public final class AndroidSchedulers {
    private AndroidSchedulers() {
    }

    public static Scheduler mainThread() {
        return io.reactivex.android.schedulers.AndroidSchedulers.mainThread();
    }
}
