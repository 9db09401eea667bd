/*
 * Lets the user pick a bill category and hands the choice back to the caller through setResult
 * with the USER_BILL extra. The caller passes the current UserBillType via newIntent. onCreate
 * reads it, starts an asynchronous load of the categories matching its type, user id and books id,
 * then builds the RecyclerView and CategoryAdapter. When the load finishes, the list is filled and
 * the incoming type is preselected. A tap in the list, or a category returned by a child screen
 * under requestCode, ends the activity with RESULT_OK.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.CategoryAdapter;
import com.lormevio.accounting.adapter.ViewUtils;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.UserBillType;

import java.util.List;

public class ChargeCategoryActivity extends BaseActivity {

    /**
     * Extra key used both for the incoming category in newIntent and for the chosen category
     * returned in the result Intent.
     */
    public static final String userBillExtraKey = "USER_BILL";
    public static final int requestCode = 0x35;
    View container;
    private CategoryAdapter categoryAdapter;
    private UserBillType userBill;

    public static Intent newIntent(Context context, UserBillType userBill) {
        Intent intent = new Intent(context, ChargeCategoryActivity.class);
        intent.putExtra(userBillExtraKey, userBill);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_category);
        // userBill must be present in the Intent. Its type, user id and books id drive the query
        // below, and it is the category preselected once the list arrives.
        userBill = getIntent().getParcelableExtra(userBillExtraKey);
        loadBillTypes(userBill.getType(), userBill.getUserId(), userBill.getBooksId());
        initViews();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        container = findViewById(R.id.container);
        RecyclerView chargeTypeView = ViewUtils.findView(container, R.id.charge_type);
        chargeTypeView.setHasFixedSize(true);
        chargeTypeView.setLayoutManager(new LinearLayoutManager(this));
        categoryAdapter = new CategoryAdapter(chargeTypeView, userBill.getType(), new CategoryAdapter.OnCategorySelectListener() {
            @Override
            public void onCategorySelected() {
                UserBillType userBillType = categoryAdapter.getSelectedType();
                Intent data = new Intent();
                data.putExtra(ChargeCategoryActivity.userBillExtraKey, userBillType);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        chargeTypeView.setAdapter(categoryAdapter);
    }

    /**
     * The success callback writes to categoryAdapter, which initViews assigns, so the result has
     * to be delivered after initViews has run in onCreate. On failure only a toast is shown and
     * the list stays empty.
     */
    private void loadBillTypes(int type, String userId, String booksId) {
        addDisposable(DaoProvider.getInstance().getScheduler().getUserBillTypes(this, userId, booksId, type)
                .compose(JZApp.<List<UserBillType>>workerSThreadChange())
                .subscribe(new Consumer<List<UserBillType>>() {
                    @Override
                    public void accept(List<UserBillType> userBillTypes) throws Exception {
                        categoryAdapter.updateItems(userBillTypes, false);
                        categoryAdapter.selectBillType(userBill);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("读取类型失败！");
                    }
                }));
    }

    /**
     * Only results for requestCode with RESULT_OK are handled. The returned RESULT_USER_BILL
     * category is inserted or updated in the adapter and selected, and the adapter's selection is
     * then passed back to this screen's own caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ChargeCategoryActivity.requestCode && resultCode == RESULT_OK) {
            UserBillType userBillType = data.getParcelableExtra("RESULT_USER_BILL");
            categoryAdapter.upsertBillType(userBillType);
            categoryAdapter.selectBillType(userBillType);
            UserBillType newUserBillType = categoryAdapter.getSelectedType();
            Intent newData = new Intent();
            newData.putExtra(ChargeCategoryActivity.userBillExtraKey, newUserBillType);
            setResult(RESULT_OK, newData);
            finish();
        }
    }
}
