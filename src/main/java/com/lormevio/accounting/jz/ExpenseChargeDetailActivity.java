/*
 * Shows and edits one expense charge whose id comes in the intent. loadCharge runs two independent
 * reads that can finish in either order. getExpenseCharge fills the name, the total and the type.
 * queryExpenseCharge keeps the ExpenseCharge in charge, shows its project and decides whether the
 * settle button is visible. Changes to the project or type alter charge in place and are stored
 * through save, along with the charge's images and the id of the project it had before. A change
 * made before charge has loaded is shown on screen but never stored.
 */
package com.lormevio.accounting.jz;

import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.dialog.ExpenseProjectDialog;
import com.lormevio.accounting.dialog.ExpenseTypeDialog;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.Result;

import java.util.List;

/**
 * One expense charge: its category, amount, project and type. The project row picks a project
 * of the user's in an ExpenseProjectDialog and the type row in or out in an ExpenseTypeDialog; the
 * claim keeps both through ExpenseChargeStore. An open claim is settled on ExpenseSettleActivity.
 */
public class ExpenseChargeDetailActivity extends BaseActivity {

    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

    private TextView nameText;
    private TextView moneyText;
    private TextView projectText;
    private TextView typeText;
    private ExpenseProjectDialog projectDialog;
    private ExpenseTypeDialog typeDialog;
    /**
     * The project on screen, which the dialog marks; it is set only by showProject.
     */
    private ExpenseProject project;
    /**
     * Null until queryExpenseCharge answers; both edit paths check it before storing anything.
     */
    private ExpenseCharge charge;
    /**
     * While the dialog gets its list it reports the claim's own project, or none when that one has
     * ended; only a pick is taken.
     */
    private boolean fillingDialog;
    /**
     * The type on screen: 1 shows as out and any other value as in. It is set only by showType,
     * and the type listener compares picks against it.
     */
    private int type;

    public static Intent getStartIntent(Context context, String chargeId) {
        Intent intent = new Intent(context, ExpenseChargeDetailActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_charge_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.expense_charge_detail);
        nameText = (TextView) findViewById(R.id.tv_name);
        moneyText = (TextView) findViewById(R.id.tv_money);
        projectText = (TextView) findViewById(R.id.tv_project);
        typeText = (TextView) findViewById(R.id.tv_type);
        projectDialog = new ExpenseProjectDialog(this, new ExpenseProjectDialog.OnProjectSelectListener() {
            @Override
            public void onProjectSelected(ExpenseProject selected) {
                // Calls that arrive while openProjectDialog runs setData are dropped, so filling
                // the list stores nothing.
                if (fillingDialog) {
                    return;
                }
                // The label changes first; saveProject may still return without storing when the
                // pick equals the claim's current project.
                showProject(selected);
                saveProject(selected);
            }
        });
        typeDialog = new ExpenseTypeDialog(this, new ExpenseTypeDialog.OnTypeSelectListener() {
            @Override
            public void onTypeSelected(int expense) {
                // Stores only a real change of type on a loaded charge. The project id passed to
                // save is the one the charge still has, because the project is not being changed.
                if (charge != null && expense != type) {
                    charge.setType(expense);
                    save(charge.getProject() == null ? null : charge.getProject().getPid());
                }
                // The pick is shown even when nothing is stored, such as before the charge has
                // loaded.
                showType(expense);
            }
        });
        projectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProjectDialog();
            }
        });
        typeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the dialog on the type currently shown.
                typeDialog.setType(type);
                typeDialog.show();
            }
        });
        findViewById(R.id.btn_settle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes null, then the charge id, then false. ExpenseProjectDetailActivity passes
                // a project id with true.
                startActivity(ExpenseSettleActivity.getStartIntent(ExpenseChargeDetailActivity.this, null,
                        charge.getId(), false));
            }
        });
        loadCharge();
    }

    @Override
    public void refreshOnReturn(boolean isResume) {
        loadCharge();
    }

    private void loadCharge() {
        String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        Consumer<Throwable> onError = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.d("load expense charge failed!", throwable);
                showToast(R.string.expense_load_failed);
            }
        };
        // Reads the charge against the book whose id is the user id plus "_expense", the same book
        // ExpenseActivity takes its categories from.
        addDisposable(DaoProvider.getInstance().getExpenseChargeDao()
                .getExpenseCharge(this, chargeId, JZApp.getCurrentUserId() + "_expense")
                .compose(JZApp.<Result<EChargeItemData>>workerSThreadChange())
                .subscribe(new Consumer<Result<EChargeItemData>>() {
                    @Override
                    public void accept(Result<EChargeItemData> result) throws Exception {
                        // An absent result leaves the name, amount and type labels as they were.
                        if (result.isPresent()) {
                            EChargeItemData item = result.get();
                            nameText.setText(item.name);
                            // Shows the money and extraMoney as one total; for example, 100 and 5
                            // are shown as formatMoney(105).
                            moneyText.setText(MoneyUtils.formatMoney(item.getMoney() + item.extraMoney));
                            showType(item.getType());
                        }
                    }
                }, onError));
        addDisposable(DaoProvider.getInstance().getExpenseChargeDao().queryExpenseCharge(this, chargeId)
                .compose(JZApp.<ExpenseCharge>workerSThreadChange())
                .subscribe(new Consumer<ExpenseCharge>() {
                    @Override
                    public void accept(ExpenseCharge stored) throws Exception {
                        // Only this read sets charge, the project label and the settle button.
                        charge = stored;
                        showProject(stored.getProject());
                        // The settle button stays visible only while getiEnd is 0; any other value
                        // hides it.
                        findViewById(R.id.btn_settle).setVisibility(stored.getiEnd() == 0 ? View.VISIBLE : View.GONE);
                    }
                }, onError));
    }

    /**
     * Lists the user's open projects afresh each time, so one just added shows.
     */
    private void openProjectDialog() {
        addDisposable(DaoProvider.getInstance().getExpenseProjectDao()
                .getUserExpenseProjects(this, JZApp.getCurrentUserId())
                .compose(JZApp.<List<ExpenseProject>>workerSThreadChange())
                .subscribe(new Consumer<List<ExpenseProject>>() {
                    @Override
                    public void accept(List<ExpenseProject> projects) throws Exception {
                        // The flag covers only setData and is cleared before show, so picks made
                        // in the open dialog are stored.
                        fillingDialog = true;
                        projectDialog.setData(projects, project);
                        fillingDialog = false;
                        projectDialog.show();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load expense projects failed!", throwable);
                        showToast(R.string.expense_load_failed);
                    }
                }));
    }

    /**
     * Stores a project other than the claim's own; the project it leaves ends if its other claims
     * are all settled.
     */
    private void saveProject(ExpenseProject selected) {
        // Null both when the charge has not loaded and when it belongs to no project.
        final String oldProjectId = charge == null || charge.getProject() == null ? null : charge.getProject().getPid();
        // TextUtils.equals treats two nulls as equal, so picking no project for a claim that has
        // none stores nothing.
        if (charge == null || TextUtils.equals(oldProjectId, selected == null ? null : selected.getPid())) {
            return;
        }
        // The old id was read above, before setProject overwrites it, because save needs it.
        charge.setProject(selected);
        save(oldProjectId);
    }

    /**
     * Stores the claim's changes, keeping its images.
     */
    private void save(final String oldProjectId) {
        // Reads the claim's current images first so saveExpenseWithImagePath receives them
        // together with the charge and the old project id.
        addDisposable(DaoProvider.getInstance().getUserImagesDao().getUserImages(this, charge.getId())
                .flatMap(new Function<List<UserImages>, SingleSource<Integer>>() {
                    @Override
                    public SingleSource<Integer> apply(List<UserImages> images) {
                        return DaoProvider.getInstance().getExpenseChargeDao()
                                .saveExpenseWithImagePath(ExpenseChargeDetailActivity.this, charge, images, oldProjectId);
                    }
                })
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    // Nothing to do on success, because the labels were already updated when the
                    // pick was made.
                    @Override
                    public void accept(Integer result) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("save expense charge failed!", throwable);
                        showToast(R.string.expense_save_failed);
                    }
                }));
    }

    private void showProject(ExpenseProject selected) {
        project = selected;
        projectText.setText(selected == null ? getString(R.string.expense_no_project) : selected.getpName());
    }

    private void showType(int expense) {
        // The only assignment of type, so the type listener compares picks against what is shown.
        type = expense;
        typeText.setText(expense == 1 ? R.string.expense_type_out : R.string.expense_type_in);
    }
}
