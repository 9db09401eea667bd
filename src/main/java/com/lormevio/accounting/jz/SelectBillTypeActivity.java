/*
 * Lets the user pick bill types for a budget from a list loaded for the current user's account
 * book, with a toggle that selects every type. The starting selection comes from the launch intent
 * and is applied to the adapter once the list arrives. The select-all icon follows that string,
 * the user's taps and EditModeEvent posts on the app event bus. On OK, a non-empty selection
 * either starts AddBudgetActivity, when no starting selection was given, or is returned as the
 * result. In modify mode a changed selection is confirmed in a dialog first, and types created in
 * a child activity come back through onActivityResult.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BillTypeAdapter;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.dialog.ConfirmDialog2;
import com.lormevio.accounting.event.EditModeEvent;

import java.util.List;

public class SelectBillTypeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code that onActivityResult matches; a RESULT_OK reply carrying a "RESULT_USER_BILL"
     * parcelable adds that type to the list.
     */
    public static final int REQUEST_CODE = 1;

    public static final String EXTRA_IS_MODIFY = "PARAM_IS_MODIFY";

    public static final String EXTRA_BILL_TYPE_LIST = "PARAM_BILL_TYPE_LIST";

    /**
     * Selection string meaning every type; updateSelection and the select-all toggle compare
     * against it.
     */
    public static final String VALUE_ALL = "all";

    private BillTypeAdapter adapter;

    private ImageView selectAllIcon;

    /**
     * Mirrors the select-all icon; onClick reads it to decide whether the next tap clears
     * everything or selects all.
     */
    private boolean allSelected;

    /**
     * Selection passed in at launch; empty or null makes returnSelection open a new budget,
     * otherwise the choice is returned to the caller.
     */
    private String billTypeList;


    /**
     * The modify flag stored here is read in onClick to decide whether a changed selection needs
     * confirming.
     */
    public static Intent createIntent(Context context, String billTypeList, boolean isModify) {

        Intent intent = new Intent(context, SelectBillTypeActivity.class);
        intent.putExtra(EXTRA_BILL_TYPE_LIST, billTypeList);
        intent.putExtra(EXTRA_IS_MODIFY, isModify);
        return intent;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_type);
        // initViews must run before loadBillTypes, because the load callback writes into adapter
        // and selectAllIcon, which are both created there.
        initViews();
        this.billTypeList = getIntent().getStringExtra(EXTRA_BILL_TYPE_LIST);

        // The cancel path in showConfirmDialog repeats this same call to restore the starting
        // state.
        loadBillTypes(1, billTypeList);

        // The Consumer is raw, so accept receives Object and casts it; the stream is filtered to
        // EditModeEvent, so only those events reach the cast.
        addDisposable(JZApp.getEBus()
                .toObservable(EditModeEvent.class)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleEvent((EditModeEvent) o);
                    }

                    public void handleEvent(EditModeEvent mode) {
                        if (mode.allSelected) {
                            selectAllIcon.setImageResource(R.drawable.ic_book_edit_sel);
                            allSelected = true;
                        } else {
                            selectAllIcon.setImageResource(R.drawable.ic_book_edit_nol);
                            allSelected = false;
                        }
                    }
                }));
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        RecyclerView selectList = (RecyclerView) findViewById(R.id.bill_type_list);
        selectList.setHasFixedSize(true);
        selectList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BillTypeAdapter(this);
        selectList.setAdapter(adapter);
        //noinspection ConstantConditions
        findViewById(R.id.fl_select_all).setOnClickListener(this);
        findViewById(R.id.select_bill_ok).setOnClickListener(this);
        selectAllIcon = (ImageView) findViewById(R.id.select_all);
    }

    /**
     * Queries the bill types for the current user and book through the DAO scheduler and switches
     * threads with workerSThreadChange. It sets the list on the adapter before applying the
     * selection, so the selection acts on the new list. On failure it logs and shows a toast, and
     * the adapter keeps whatever it held before.
     */
    private void loadBillTypes(int billType, final String selection) {
        User user = JZApp.getCurrentUser();
        // Requires a current user whose extra data and account book are non-null, since the chain
        // is dereferenced without checks.
        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        addDisposable(DaoProvider.getInstance()
                .getScheduler()
                .getUserBillTypes(this,
                        user.getUserId(),
                        booksId,
                        billType)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<UserBillType>>() {
                    @Override
                    public void accept(List<UserBillType> billTypes) throws Exception {
                        handleBillTypes(billTypes);
                    }

                    public void handleBillTypes(List<UserBillType> billTypes) {
                        adapter.setBillTypes(billTypes);
                        updateSelection(selection);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        logger.d("loanUserBill failed ->", throwable);
                        showToast("读取类型失败！");
                    }
                }));
    }

    /**
     * Only an exact match with VALUE_ALL lights the icon. Any other string, including null, shows
     * the unselected icon, and the string is passed to the adapter unchanged.
     */
    private void updateSelection(String selection) {
        if (VALUE_ALL.equals(selection)) {
            selectAllIcon.setImageResource(R.drawable.ic_book_edit_sel);
            allSelected = true;
        } else {
            selectAllIcon.setImageResource(R.drawable.ic_book_edit_nol);
            allSelected = false;
        }
        adapter.setSelection(selection);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // The extras are read only when both the request code and RESULT_OK match.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            UserBillType userBillType = data.getParcelableExtra("RESULT_USER_BILL");
            adapter.addBillType(userBillType);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_select_all:
                // Tapping while everything is selected clears the selection with null; otherwise
                // it selects all with VALUE_ALL, and the icon and flag are switched to match.
                if (allSelected) {
                    // 取消所有选择
                    allSelected = false;
                    selectAllIcon.setImageResource(R.drawable.ic_book_edit_nol);
                    adapter.setSelection(null);
                } else {
                    // 全部都选择
                    allSelected = true;
                    selectAllIcon.setImageResource(R.drawable.ic_book_edit_sel);
                    adapter.setSelection(VALUE_ALL);
                }
                break;
            case R.id.select_bill_ok:
                String selection = adapter.getSelection();
                // isEmpty covers both null and "", so an empty selection stops here with a toast
                // and the screen stays open.
                if (TextUtils.isEmpty(selection)) {
                    showToast("请至少选择一个类别哦");
                    return;
                }

                boolean isModify = getIntent().getBooleanExtra(EXTRA_IS_MODIFY, false);
                // 修改的分类跟原来的不一样，进行确认操作
                if (!billTypeList.equals(selection) && isModify) {
                    showConfirmDialog(selection);
                } else {
                    returnSelection(selection);
                }
                break;
        }
    }

    /**
     * The positive button returns the new selection. The negative button reloads the list with the
     * starting billTypeList, restoring the original selection and icon, and leaves the screen
     * open.
     */
    private void showConfirmDialog(final String selection) {
        ConfirmDialog2 dialog = new ConfirmDialog2(this);
        dialog.setMessage("更改类别后，该预算的历史预算数据将清除重置哦 ")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        returnSelection(selection);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadBillTypes(1, billTypeList);
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * With no starting selection the choice opens AddBudgetActivity; otherwise it is sent back
     * under EXTRA_BILL_TYPE_LIST with RESULT_OK.
     */
    private void returnSelection(String selection) {
        if (TextUtils.isEmpty(billTypeList)) {
            startActivity(AddBudgetActivity.createIntent(this, selection));
        } else {
            Intent data = new Intent();
            data.putExtra(EXTRA_BILL_TYPE_LIST, selection);
            setResult(RESULT_OK, data);
        }
        // Runs after either branch, so this screen always closes once a selection is returned.
        finish();
    }
}
