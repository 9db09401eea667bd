/*
 * Keeps the user on a waiting screen while a sync runs after sign-in. It closes at once when
 * SyncService has no sync user, and closes on the next SyncFailEvent or LoginEvent from the event
 * bus. Leaving early returns RESULT_OK, so the caller can tell that case apart from completion.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.LoginEvent;
import com.lormevio.accounting.event.SyncFailEvent;
import com.lormevio.accounting.sync.SyncService;

/**
 * Waits for the sync after a sign-in. It closes when the sync ends (the LoginEvent that ends
 * syncUser, or a SyncFailEvent), or at once when no sync runs; when the user stops waiting it
 * gives RESULT_OK, and the main screen says the sync goes on.
 */
public class SyncLoadingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_loading);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.main_sync_loading);
        // A null or empty sync user id means no sync is running. Finishing before the button and
        // the bus subscription are set up means nothing gets attached.
        if (TextUtils.isEmpty(SyncService.getSyncUserId())) {
            finish();
            return;
        }
        findViewById(R.id.sync_leave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                // Every other event type on the bus is ignored.
                if (o instanceof SyncFailEvent || o instanceof LoginEvent) {
                    finish();
                }
            }
        }));
    }
}
