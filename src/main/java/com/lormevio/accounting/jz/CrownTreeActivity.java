/*
 * Fetches the current user's crown tree records from the network API and draws a tree picture with
 * one to three time labels. onCreate sets the layout and toolbar and then starts loadCrownTree,
 * which shows a loading indicator. On a failure, an empty result or an unsuccessful response, it
 * shows a toast and closes the screen. showTrees is reached only with a non-empty list and picks
 * the tree image and label group from the item count.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.CrownTreeData;

import java.util.List;

/**
 * 皇冠树信息
 */
public class CrownTreeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crown_tree);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        loadCrownTree();
    }

    private void loadCrownTree() {
        showLoading();
        // The second query argument is fixed at 1. The request is composed with
        // workerSIOThreadChange before subscribing, and the subscription is kept through
        // addDisposable.
        addDisposable(JZApp.getJzNetApi().queryCrownTree(JZApp.getCurrentUser().getUserId(), 1)
                .compose(JZApp.<ApiResponse<CrownTreeData>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<CrownTreeData>>() {
                    @Override
                    public void accept(ApiResponse<CrownTreeData> response) throws Exception {
                        hideLoading();
                        // An unsuccessful response shows the server's message and closes. A
                        // successful response with no items is treated as a failure as well.
                        if (response.isSuccess()) {
                            List<CrownTreeData.CrownTreeItem> items = response.getResult().getItems();
                            if (items.size() > 0) {
                                showTrees(items);
                            } else {
                                showToast("查询皇冠树失败");
                                hideLoading();
                                finish();
                            }
                        } else {
                            showToast(response.getMessage());
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A network or parsing error hides the loader, logs the error and closes,
                        // so the screen is never left empty.
                        showToast("查询皇冠树失败");
                        log.d("load gold failed ", throwable);
                        hideLoading();
                        finish();
                    }
                }));
    }

    private void showTrees(List<CrownTreeData.CrownTreeItem> items) {
        ImageView ivTree = (ImageView) findViewById(R.id.iv_tree);

        // All three label groups are hidden first, so only the group chosen below ends up visible.
        findViewById(R.id.fl_tree1).setVisibility(View.GONE);
        findViewById(R.id.fl_tree2).setVisibility(View.GONE);
        findViewById(R.id.fl_tree3).setVisibility(View.GONE);

        switch (items.size()) {
            // The default branch covers a single item and any count above three, and it shows only
            // the first time. Counts of two and three show two and three labels with the matching
            // images.
            default:
                ivTree.setImageResource(R.drawable.tree_count1);
                findViewById(R.id.fl_tree1).setVisibility(View.VISIBLE);
                TextView tv1Time = (TextView) findViewById(R.id.tv1_time1);
                String time1 = items.get(0).getTime();
                // Times longer than 10 characters are cut to their first 10, and the same rule
                // applies to every label.
                tv1Time.setText(time1.length() > 10 ? time1.substring(0, 10) : time1);
                break;
            case 2:
                ivTree.setImageResource(R.drawable.tree_count2);
                findViewById(R.id.fl_tree2).setVisibility(View.VISIBLE);
                TextView tv2Time1 = (TextView) findViewById(R.id.tv2_time1);
                TextView tv2Time2 = (TextView) findViewById(R.id.tv2_time2);
                String time2_1 = items.get(0).getTime();
                tv2Time1.setText(time2_1.length() > 10 ? time2_1.substring(0, 10) : time2_1);
                String time2_2 = items.get(1).getTime();
                tv2Time2.setText(time2_2.length() > 10 ? time2_2.substring(0, 10) : time2_2);
                break;
            case 3:
                ivTree.setImageResource(R.drawable.tree_count3);
                findViewById(R.id.fl_tree3).setVisibility(View.VISIBLE);
                TextView tv3Time1 = (TextView) findViewById(R.id.tv3_time1);
                TextView tv3Time2 = (TextView) findViewById(R.id.tv3_time2);
                TextView tv3Time3 = (TextView) findViewById(R.id.tv3_time3);
                String time3_1 = items.get(0).getTime();
                tv3Time1.setText(time3_1.length() > 10 ? time3_1.substring(0, 10) : time3_1);
                String time3_2 = items.get(1).getTime();
                tv3Time2.setText(time3_2.length() > 10 ? time3_2.substring(0, 10) : time3_2);
                String time3_3 = items.get(2).getTime();
                tv3Time3.setText(time3_3.length() > 10 ? time3_3.substring(0, 10) : time3_3);
                break;
        }
    }

    /**
     * Base-class hooks: no title, a back button, and not full screen.
     */
    @Override
    protected boolean isShowTitle() {
        return false;
    }

    @Override
    protected boolean isShowBackButton() {
        return true;
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }
}
