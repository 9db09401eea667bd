/*
 * Inflates its view from getLayoutId, which defaults to getLayoutResId, and hands the created view
 * to initView and then initViews. Two flags drive the page hooks. The selected flag fires
 * onVisibilityChanged on every real change and onPageShow only on becoming selected. The active
 * flag runs refreshView once per activation. A skin change also runs refreshView, so subclasses
 * put their redraw in one place.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A page of a pager that is told when it is selected (setSelectedState, setPageSelected) and
 * when it comes to rest beside the shown page (activate, deactivate). The view is inflated from
 * getLayoutId and handed to initView.
 */
public class BaseStateFragment extends BaseFragment {

    private boolean selected;
    private boolean active;

    int getLayoutId() {
        return getLayoutResId();
    }

    int getLayoutResId() {
        // The default 0 names no layout, so a page subclass overrides this or getLayoutId before
        // its view is created.
        return 0;
    }

    void initView(View root, @Nullable Bundle savedInstanceState) {
        initViews(root, savedInstanceState);
    }

    void initViews(View root, @Nullable Bundle savedInstanceState) {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view, savedInstanceState);
    }

    public void setSelectedState(boolean selected) {
        // Setting the same value again returns early, so onVisibilityChanged and onPageShow fire
        // only on transitions, never twice in a row.
        if (this.selected == selected) {
            return;
        }
        this.selected = selected;
        onVisibilityChanged(selected);
        if (selected) {
            onPageShow();
        }
    }

    public void setPageSelected(boolean selected) {
        setSelectedState(selected);
    }

    /**
     * Selected in its pager while the fragment is resumed.
     */
    public boolean isPageVisible() {
        return selected && isResumed();
    }

    public void onVisibilityChanged(boolean isVisibleToUser) {
    }

    protected void onPageShow() {
    }

    public void activate() {
        // Only the step from inactive to active refreshes; further activate calls do nothing until
        // deactivate clears the flag.
        if (!active) {
            active = true;
            refreshView();
        }
    }

    public void deactivate() {
        active = false;
    }

    /**
     * Brings the view up to date; run when the page becomes active and when the skin changes.
     */
    protected void refreshView() {
    }

    @Override
    protected void onSkinChanged() {
        super.onSkinChanged();
        refreshView();
    }
}
