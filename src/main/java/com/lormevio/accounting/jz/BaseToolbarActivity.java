/*
 * Routes BaseActivity's toolbar-visibility check through isToolbarEnabled, which is true unless a
 * subclass overrides it.
 */
package com.lormevio.accounting.jz;

/**
 * A screen whose toolbar is its action bar; isToolbarEnabled decides whether it shows.
 */
public class BaseToolbarActivity extends BaseActivity {

    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isToolbarVisible() {
        return isToolbarEnabled();
    }
}
