/*
 * Lists the skins whose files are already in the local skin directory and shows them in a
 * three-column grid, with a button that opens MainActivity to pick a custom background.
 * loadSkinList fetches the remote skin list and passes it to loadSkinDetails, which marks each
 * entry as downloaded or not from the files on disk and hands only the downloaded ones to the
 * adapter. Event-bus messages drive later changes: a finished download reloads the list, and a
 * deletion that leaves the adapter empty closes the screen. Subscriptions that go through
 * addDisposable share the base activity's disposal.
 */
package com.lormevio.accounting.jz;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.SkinAdapter;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.event.SkinDeletedEvent;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.SkinListData;
import com.lormevio.accounting.util.MoneyUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SkinManageActivity extends BaseActivity {

    /**
     * Built in onCreate before the event subscription, so the deletion check can read its item
     * count.
     */
    SkinAdapter adapter;

    @Override
    protected boolean useSkin() {
        return false;
    }

    @Override
    protected boolean useTranslucentStatusBar() {
        return true;
    }

    @Override
    protected boolean useSwipeBack() {
        return false;
    }

    @Override
    protected boolean useLockCheck() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin_manage);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The extra tells MainActivity to open its image selector; this screen stays on the back
        // stack.
        findViewById(R.id.custom_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SkinManageActivity.this, MainActivity.class).putExtra("show_image_selector", true));
            }
        });
        RecyclerView rvItems = (RecyclerView) findViewById(R.id.skin_items);
        // Each item gets 10dp on all four sides, so two neighbouring cells end up 20dp apart while
        // the outer edge gets 10dp.
        rvItems.setLayoutManager(new GridLayoutManager(this, 3));
        final int offset = MoneyUtils.dpToPx(this, 10.0f);
        rvItems.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(offset, offset, offset, offset);

            }
        });
        adapter = new SkinAdapter(this);
        rvItems.setAdapter(adapter);
        // Only two event types matter here; everything else on the bus is ignored.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                // The count is read after the deletion has been applied, so this finishes only
                // when the last shown skin is gone.
                if (o instanceof SkinDeletedEvent) {
                    // 皮肤删除事件
                    if (adapter.getItemCount() == 0) {
                        // 所有皮肤都被删除的情况
                        finish();
                    }
                } else if (o instanceof DownloadService.DownloadEvent) {
                    DownloadService.DownloadEvent event = (DownloadService.DownloadEvent) o;
                    // Only status 1 triggers a reload; a reload rebuilds the full list from the
                    // server response and a fresh disk check.
                    if (event.status == 1) {
                        loadSkinList();
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {

            }
        }));
        // Runs once at startup; later reloads come only from download events.
        loadSkinList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending Picasso requests carrying this tag, so image loads are not delivered
        // to views of a destroyed activity.
        Picasso.with(this).cancelTag((Object) "SkinManageAdapter");
    }

    /**
     * The entries are changed in place: every one gets its downloaded flag and local path, even
     * those later dropped by the filter.
     */
    private void loadSkinDetails(final List<SkinDetailData> skinDetails) {
        addDisposable(Observable.create(new ObservableOnSubscribe<List<SkinDetailData>>() {
            @Override
            public void subscribe(ObservableEmitter<List<SkinDetailData>> e) {
                for (SkinDetailData detail : skinDetails) {
                    // The local file name is derived from the download URL, so two entries with
                    // the same URL share one file.
                    String filePath = DownloadService.getFileName(detail.getDownloadUrl());
                    File skinDir = AppFiles.getSkinDir(SkinManageActivity.this);
                    File file = new File(skinDir, filePath);
                    if (file.exists() && file.isFile()) {
                        detail.setDownloaded(true);
                    } else {
                        detail.setDownloaded(false);
                    }
                    // The path is set even when the file is missing, pointing to where it would be
                    // saved.
                    detail.setLocalPath(file.getAbsolutePath());
                }
                // Emits the whole list once and completes, so the map below runs exactly once per
                // call.
                e.onNext(skinDetails);
                e.onComplete();
            }
        }).map(new Function<List<SkinDetailData>, List<SkinDetailData>>() {
            @Override
            public List<SkinDetailData> apply(List<SkinDetailData> list) throws Exception {
                // Keeps the server's order. For example, with three skins of which only the second
                // is on disk, the adapter receives a one-item list.
                List<SkinDetailData> result = new ArrayList<>();
                for (SkinDetailData detail : list) {
                    if (detail.isDownloaded()) {
                        result.add(detail);
                    }
                }
                return result;
            }
        }).compose(JZApp.workerThreadChange())
                .forEach(new Consumer<List<SkinDetailData>>() {
                    @Override
                    public void accept(List<SkinDetailData> details) throws Exception {
                        adapter.a(details);
                    }
                }));
    }

    private void loadSkinList() {
        AppFiles.fetchSkinList(this)
                .compose(JZApp.workerIOThreadChange())
                .subscribe(new Consumer<ApiResponse<SkinListData>>() {
                    @Override
                    public void accept(ApiResponse<SkinListData> response) throws Exception {
                        // An exception thrown in this consumer, for example from a missing result,
                        // is passed to the error consumer below and only logged.
                        List<SkinDetailData> skins = response.getResult().getSkinList();
                        loadSkinDetails(skins);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the grid keeps whatever it showed before.
                        logger.d("loadSkinList failed!", throwable);
                    }
                });
    }

    @Override
    public void onSkinChanged(boolean changed) {

    }
}
