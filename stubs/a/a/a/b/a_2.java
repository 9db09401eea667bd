// Stands in for the shrunk name a.a.a.b.a_2 of io.reactivex.android.schedulers.AndroidSchedulers
// and hands on to RxAndroid.
package a.a.a.b;

import io.reactivex.Scheduler;

public final class a_2 {
    private a_2() {
    }

    /** mainThread */
    public static Scheduler a() {
        return io.reactivex.android.schedulers.AndroidSchedulers.mainThread();
    }
}
