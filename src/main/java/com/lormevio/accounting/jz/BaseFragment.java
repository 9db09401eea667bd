/*
 * Gives each fragment one CompositeDisposable that is emptied when its view is destroyed, and a
 * public refreshSkin that forwards to the overridable onSkinChanged hook.
 */
package com.lormevio.accounting.jz;

import android.support.v4.app.Fragment;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Base of the app's fragments. Subscriptions added here end with the fragment's view, as they are
 * made when the view is built; refreshSkin redraws what the skin colours.
 */
public class BaseFragment extends Fragment {

    private final CompositeDisposable disposables = new CompositeDisposable();

    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    public void onDestroyView() {
        // clear disposes what was added but leaves the composite usable, so subscriptions added
        // when the view is rebuilt are still tracked.
        disposables.clear();
        super.onDestroyView();
    }

    public void refreshSkin() {
        onSkinChanged();
    }

    protected void onSkinChanged() {
    }
}
