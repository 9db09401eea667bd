/*
 * Shows one bookkeeping record (UserCharge) in detail and offers edit and delete. onCreate reads
 * whether the record is sample data, wires the buttons and calls loadCharge, which fetches the
 * record by id and then calls loadShareInfo, loadBooksType and bindCharge. bindCharge fills the
 * views and decides which action buttons are visible. Records of type 6 are treated as shared-book
 * records, and their buttons depend on the shareStatus that loadShareInfo fetches asynchronously.
 * Event-bus subscriptions reload or rebind the record when it, its books or its image change, and
 * a deletion posts an AccountChangeEvent before closing.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewUtils;
import com.lormevio.accounting.event.AccountBookChangeEvent;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.event.ChargeChangeEvent;
import com.lormevio.accounting.data.FundTransferMergeData;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dao.BooksTypeDao;
import com.lormevio.accounting.dao.ChargeRepository;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.dialog.ConfirmDialog2;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.CameraUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.Result;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ChargeDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String paramChargeIdKey = "PARAM_CHARGE_ID";
    private static final String sampleDataParamKey = "PARAM_IS_SAMPLE_DATA";
    /**
     * Request code for AddRecordActivity; a RESULT_OK reply for it closes this screen in
     * onActivityResult.
     */
    private static final int requestCodeModify = 0x101;
    /**
     * When true, every query goes to the sample-data sources and edit and delete are blocked.
     */
    boolean sampleData;
    private UserCharge charge;
    private View rootView;
    /**
     * Member state in the shared book: -1 means not queried yet, 0 allows edit and delete, and any
     * other value hides them.
     */
    private int shareStatus = -1;
    /**
     * Pair of transfer records found by bindCharge for bill ids 3 and 4; it stays null until that
     * lookup succeeds.
     */
    private FundTransferMergeData fundTransferData;

    /**
     * Opens the detail for a real record; same as newIntentWithSample with sample set to false.
     */
    public static Intent newIntent(Context context, @NonNull String chargeId) {
        return newIntentWithSample(context, chargeId, false);
    }

    public static Intent newIntentWithSample(Context context, @NonNull String chargeId, boolean sample) {
        Intent intent = new Intent(context, ChargeDetailActivity.class);
        intent.putExtra(paramChargeIdKey, chargeId);
        intent.putExtra(sampleDataParamKey, sample);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_detail);
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = ViewUtils.findView(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must be read before loadCharge, which chooses between the sample and real repositories
        // by this flag.
        sampleData = getIntent().getBooleanExtra(sampleDataParamKey, false);
        ViewUtils.findView(rootView, R.id.delete).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.modify).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.charge_image).setOnClickListener(this);
        loadCharge();
        //订阅账单修改事件
        subscribeEvents();
    }

    /**
     * Handles three event kinds from the app bus. A changed account book reloads the record, an
     * AccountChangeEvent goes to handleChargeEvent, and a ChargeChangeEvent rebinds the views. A
     * ChargeChangeEvent is dropped while no record is loaded; when it carries an image URL, it
     * rebinds only if the URL equals this record's image.
     */
    private void subscribeEvents() {
        //订阅账单修改事件
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof AccountBookChangeEvent) {
                    AccountBookChangeEvent accountBookChangeEvent = (AccountBookChangeEvent) o;
                    if (accountBookChangeEvent.changed) {
                        loadCharge();
                    }
                } else if (o instanceof AccountChangeEvent) {
                    handleChargeEvent((AccountChangeEvent) o);
                } else if (o instanceof ChargeChangeEvent) {
                    if (charge == null) {
                        return;
                    }
                    ChargeChangeEvent event = (ChargeChangeEvent) o;
                    if (event.imageUrl != null) {
                        if (event.imageUrl.equals(charge.getImgUrl())) {
                            bindCharge();
                        }
                    } else {
                        bindCharge();
                    }
                }
            }
        }));
    }


    /**
     * The record id always comes from the launching Intent, so repeated calls refetch the same
     * record. A missing record or a failed query is logged and closes the screen. On success,
     * loadShareInfo and loadBooksType are called before bindCharge.
     */
    private void loadCharge() {
        final String chargeId = getIntent().getStringExtra(paramChargeIdKey);
        ChargeRepository chargeRepository = DaoProvider.getInstance().getDataSync();
        addDisposable((sampleData ? chargeRepository.getSampleCharge(this, chargeId) : chargeRepository.getCharge(this, chargeId))
                .compose(JZApp.<Result<UserCharge>>workerSThreadChange())
                .subscribe(new Consumer<Result<UserCharge>>() {
                    @Override
                    public void accept(Result<UserCharge> result) {
                        charge = result.orNull();
                        if (charge == null) {
                            new Logger().d("未找到指定的UserCharge->chargeId=" + chargeId);
                            finish();
                            return;
                        }
                        loadShareInfo();
                        loadBooksType();
                        bindCharge();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        new Logger().d("未找到指定的UserCharge->chargeId=" + chargeId, throwable);
                        finish();
                    }
                }));
    }

    /**
     * Shared records (type 6) are skipped because loadShareInfo writes the books name itself. Bill
     * ids shorter than four characters, such as "3" or "27", are skipped too, leaving the books
     * row as laid out. When the lookup returns nothing, the books row is hidden.
     */
    private void loadBooksType() {
        if (charge.getType() == 6) {
            return;
        }
        if (charge.getBillId().length() < 4) {
            return;
        }
        BooksTypeDao booksTypeDao = DaoProvider.getInstance().getBooksTypeDao();
        addDisposable((sampleData ? booksTypeDao.getSampleBooksType(this, charge.getBooksId()) :
                booksTypeDao.getBooksType(getApplicationContext(), charge.getBooksId()))
                .compose(JZApp.<Result<BooksType>>workerSThreadChange())
                .subscribe(new Consumer<Result<BooksType>>() {
                    @Override
                    public void accept(Result<BooksType> booksTypeResult) throws Exception {
                        if (!booksTypeResult.isPresent()) {
                            ViewUtils.findView(rootView, R.id.ll_books_type).setVisibility(View.GONE);
                            return;
                        }
                        ((TextView) ViewUtils.findView(rootView, R.id.books_type))
                                .setText(booksTypeResult.get().getName());
                    }
                }));
    }

    /**
     * Runs only for shared records that are not sample data. It starts up to three independent
     * queries: the shared book name, shown with a shared-book suffix; the member name; and, when
     * the record belongs to the current user, that user's member state, which updates shareStatus
     * and then the buttons.
     */
    private void loadShareInfo() {
        if (charge == null) {
            return;
        }

        if(charge.getType() != 6) {
            return;
        }

        if (sampleData) {
            showToast("...");
            return;
        }

        addDisposable(DaoProvider.getInstance().getAnalytics().getChargeShareBooks(this, charge.getChargeId())
                .compose(JZApp.<ShareBooks>workerSThreadChange())
                .subscribe(new Consumer<ShareBooks>() {
                    @Override
                    public void accept(ShareBooks shareBooks) {
                        if (shareBooks == null) {
                            logger.d("getChargeShareBooks, ShareBooks get null!");
                            return;
                        }
                        String booksName = shareBooks.getName();
                        ((TextView) ViewUtils.findView(rootView, R.id.books_type)).setText(booksName + "(共享账本)");
                    }
                }));

        //读取成员信息
        addDisposable(DaoProvider.getInstance().getImporter().
                getMemberName(this, JZApp.getCurrentUser().getUserId(), charge.getUserId(), charge.getTypeId())
                .compose(JZApp.<String>workerSThreadChange())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) {
                        ((TextView) ViewUtils.findView(rootView, R.id.member)).setText(s);
                    }
                }));

        //读取当前用户在共享账本中的状态
        if (charge.getUserId().equals(JZApp.getCurrentUser().getUserId())) {
            addDisposable(DaoProvider.getInstance().getExport().getMemberState(this, charge.getBooksId(), charge.getUserId())
                    .compose(JZApp.<Integer>workerSThreadChange())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer code) {
                            shareStatus = code;
                            updateActionButtons();
                        }
                    }));
        }
    }

    /**
     * Applies only to shared records. Another user's record always hides edit and delete and shows
     * a tip. For one's own record the buttons follow shareStatus: -1 hides both, 0 shows both, and
     * 1 hides both and shows the exit tip.
     */
    private void updateActionButtons() {
        boolean isShared = charge.getType() == 6;
        if (!isShared) {
            return;
        }
        TextView btnModify = ViewUtils.findView(rootView, R.id.modify);
        View btnDelete = ViewUtils.findView(rootView, R.id.delete);
        TextView tipDesc = ViewUtils.findView(rootView, R.id.status_tip);
        if (!TextUtils.equals(charge.getUserId(), JZApp.getCurrentUser().getUserId())) {
            btnDelete.setVisibility(View.GONE);
            btnModify.setVisibility(View.GONE);
            tipDesc.setVisibility(View.VISIBLE);
            tipDesc.setText(R.string.tipNoModifyOthersCharge);
            return;
        }
        if (shareStatus == -1) {
            //在查询状态前不显示编辑和删除按钮
            btnModify.setVisibility(View.GONE);
            btnDelete.setVisibility(View.GONE);
            tipDesc.setVisibility(View.GONE);
            return;
        } else if (shareStatus == 0) {
            btnModify.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.VISIBLE);
            tipDesc.setVisibility(View.GONE);
        } else {
            btnDelete.setVisibility(View.GONE);
            btnModify.setVisibility(View.GONE);
            tipDesc.setVisibility(View.VISIBLE);
            tipDesc.setText(R.string.tipNoModifyExitCharge);
        }
    }

    private void bindCharge() {
        final UserCharge charge = this.charge;
        JZImageView typeIconView = ViewUtils.findView(rootView, R.id.type_icon);
        final TextView typeName = ViewUtils.findView(rootView, R.id.type_name);
        TextView money = ViewUtils.findView(rootView, R.id.money);
        TextView time = ViewUtils.findView(rootView, R.id.time);
        TextView detailTime = ViewUtils.findView(rootView, R.id.detail_time);
        TextView fundTypeView = ViewUtils.findView(rootView, R.id.fund_type);
        TextView memberView = ViewUtils.findView(rootView, R.id.member);
        View memoLayout = ViewUtils.findView(rootView, R.id.memo_container);
        TextView memoView = ViewUtils.findView(rootView, R.id.memo);
        ImageView chargeImage = ViewUtils.findView(rootView, R.id.charge_image);
        //是否为共享账本记录
        boolean isShared = this.charge.getType() == 6;
        UserBillType billType = charge.getUserBillType();
        // Special bill types get only a border color around their icon, while others also tint the
        // icon itself. With no bill type, the icon view is left unchanged.
        if (billType != null) {
            JZImageView.ImageStateBuilder builder;
            if (billType.isSpecialBill()) {
                builder = new JZImageView.ImageStateBuilder()
                        .setBorderColor(billType.getColor())
                        .setIcon(billType.getIcon());
            } else {
                builder = new JZImageView.ImageStateBuilder()
                        .setIcon(billType.getIcon())
                        .setIconColor(billType.getColor())
                        .setBorderColor(billType.getColor());
            }
            typeIconView.setImageState(builder);
        }
        String billId = charge.getBillId();
        // Bill ids 3 and 4 mark fund transfers. The paired records are fetched, and the title
        // becomes the source and destination account names joined by a "to" text. A failure shows
        // the exception message as a toast and leaves the title as it was.
        if ("3".equals(billId) || "4".equals(billId)) {
            addDisposable(DaoProvider.getInstance().getDataSync().getTransferCharges(getActivityContext(), charge.getChargeId())
                    .map(new Function<UserCharge[], FundTransferMergeData>() {
                        @Override
                        public FundTransferMergeData apply(UserCharge[] userCharges) throws Exception {
                            if (userCharges == null || userCharges.length < 2) {
                                throw new RuntimeException("Could not find pair " + "" +
                                        "transfer charge->" + ChargeDetailActivity.this.charge);
                            }
                            return new FundTransferMergeData(userCharges[0], userCharges[1], userCharges[2]);
                        }
                    })
                    .compose(JZApp.<FundTransferMergeData>workerSThreadChange())
                    .subscribe(new Consumer<FundTransferMergeData>() {
                        @Override
                        public void accept(FundTransferMergeData fundTransferMergeData) throws Exception {
                            String title = fundTransferMergeData.getFromCharge().getFundAccount().getAccountName() + "转至" + fundTransferMergeData
                                    .getToCharge().getFundAccount().getAccountName();
                            typeName.setText(title);
                            fundTransferData = fundTransferMergeData;
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            showToast(throwable.getMessage());
                            logger.d("find pair fund transform UserCharge failed!", throwable);
                        }
                    }));
        } else {
            typeName.setText(billType != null ? billType.getName() : null);
        }
        // Bill types of type 0, or a missing bill type, show the stored amount; all others show it
        // negated, so 25.5 is passed as -25.5.
        money.setText(MoneyUtils.formatMoney(billType == null || billType.getType() == 0 ? charge.getMoney() : -charge.getMoney()));
        // The date is shown in yyyy-MM-dd form; detail_time shows the stored detail time string as
        // is.
        time.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(charge.getDate()));
        detailTime.setText(charge.getDetailTime());

        // The fund account row is hidden for shared records made by another user, and is filled
        // from the record's own account otherwise.
        if (isShared && !JZApp.getCurrentUserId().equals(this.charge.getUserId())) {
            ViewUtils.findView(rootView, R.id.fund_type_container).setVisibility(View.GONE);
        } else {
            ViewUtils.findView(rootView, R.id.fund_type_container).setVisibility(View.VISIBLE);
            fundTypeView.setText(charge.getFundAccount().getAccountName());
        }
        // Special-type records hide the member row. Shared records get the self label only when
        // they are the current user's; for other users the text is left to the member name query
        // in loadShareInfo.
        if (charge.isSpecialTypeCharge()) {
            ViewUtils.findView(rootView, R.id.member_container).setVisibility(View.GONE);
        } else {
            ViewUtils.findView(rootView, R.id.member_container).setVisibility(View.VISIBLE);
            StringBuilder tip = new StringBuilder();
            if (isShared) {
                if (JZApp.getCurrentUser().getUserId().equals(this.charge.getUserId())) {
                    tip.append("我");
                }
            } else {
                // Without member splits the record is labeled as the user's own. Otherwise member
                // names are joined with commas: members A and B give "A,B," and the trailing comma
                // is removed to give "A,B".
                if (charge.getMemberCharges() == null || charge.getMemberCharges().size() == 0) {
                    tip.append("我");
                } else {
                    for (MemberCharge memberCharge : charge.getMemberCharges()) {
                        tip.append(memberCharge.getMember().getName()).append(",");
                    }
                    tip.deleteCharAt(tip.length() - 1);
                }
            }
            // An empty tip leaves the member text untouched, so a name set by loadShareInfo is not
            // overwritten.
            if (tip.length() > 0) {
                memberView.setText(tip);
            }
        }
        if (TextUtils.isEmpty(charge.getMemo())) {
            memoLayout.setVisibility(View.GONE);
        } else {
            memoLayout.setVisibility(View.VISIBLE);
            memoView.setText(charge.getMemo());
        }
        // The image view appears only when the record has an image path, and loading starts right
        // away.
        if (TextUtils.isEmpty(charge.getImgUrl())) {
            chargeImage.setVisibility(View.GONE);
        } else {
            chargeImage.setVisibility(View.VISIBLE);
            loadChargeImage();
        }
        // Action buttons: special records with bill id 1, 2, 27 or 28 can only be deleted and hide
        // the books row; special transfer records (3 or 4) close this screen; shared records defer
        // to updateActionButtons; sample records hide both buttons and show the sample mark; all
        // other records show both.
        if (charge.isSpecialTypeCharge() &&
                ("1".equals(billId) || "2".equals(billId) || "27".equals(billId) || "28".equals(billId))) {
            ViewUtils.findView(rootView, R.id.delete).setVisibility(View.VISIBLE);
            ViewUtils.findView(rootView, R.id.modify).setVisibility(View.GONE);
            ViewUtils.findView(rootView, R.id.ll_books_type).setVisibility(View.GONE);
        } else if (charge.isSpecialTypeCharge() &&
                ("3".equals(billId) || "4".equals(billId))) {
            finish();
        } else if (isShared) {
            updateActionButtons();
        } else {
            if (sampleData) {
                ViewUtils.findView(rootView, R.id.delete).setVisibility(View.GONE);
                ViewUtils.findView(rootView, R.id.modify).setVisibility(View.GONE);
                ViewUtils.findView(rootView, R.id.sample_data_curve_mark).setVisibility(View.VISIBLE);
            } else {
                ViewUtils.findView(rootView, R.id.delete).setVisibility(View.VISIBLE);
                ViewUtils.findView(rootView, R.id.modify).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resolves the stored path through CameraUtils.getImageUri and tags the Picasso request with
     * this class so onDestroy can cancel it.
     */
    private void loadChargeImage() {
        ImageView chargeImageView = ViewUtils.findView(rootView, R.id.charge_image);
        Context context = getApplicationContext();
        Picasso.with(getActivityContext())
                .load(CameraUtils.getImageUri(context, charge.getImgUrl()))
                .tag(ChargeDetailActivity.class)
                .into(chargeImageView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending image loads tagged in loadChargeImage so they do not write into views of
        // a destroyed screen.
        Picasso.with(getActivityContext()).cancelTag(ChargeDetailActivity.class);
    }

    /**
     * Events for other records are ignored. Operation 2, the one deleteCharge posts, closes the
     * screen; any other operation reloads the record.
     */
    private void handleChargeEvent(AccountChangeEvent event) {
        if (event.charge == null || !event.charge.getChargeId().equals(charge.getChargeId())) {
            return;
        }

        if (event.operation == 2) {
            finish();
            return;
        }

        loadCharge();
    }

    /**
     * Deletion happens only after the user confirms; cancelling just dismisses the dialog.
     */
    private void confirmDelete() {
        ConfirmDialog2 confirmDialog2 = new ConfirmDialog2(this);
        confirmDialog2.setContentText("是否确定要删除该项记录？")
                .setOkButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteCharge();
                    }
                })
                .setCancelButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * A count above zero counts as deleted: a toast is shown, an AccountChangeEvent with operation
     * 2 is posted so other screens can react, and the screen closes. A zero count or an error only
     * shows a failure toast.
     */
    private void deleteCharge() {
        addDisposable(DaoProvider.getInstance().getDataSync().deleteCharge(getApplicationContext(), charge)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer c) {
                        if (c > 0) {
                            showToast("已删除");
                            AccountChangeEvent event = new AccountChangeEvent(charge, 2);
                            JZApp.getEBus().post(event);
                            finish();
                        } else {
                            showToast("删除失败！");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToast("删除失败！");
                    }
                }));
    }

    /**
     * Edit is refused for sample data and special-type records; otherwise it opens
     * AddRecordActivity for a result. Delete asks for confirmation unless the record is sample
     * data.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.charge_image:
                startActivity(ChargeImageActivity.newIntentForChargeId(this, charge.getChargeId(), null));
                break;
            case R.id.modify:
                if (sampleData) {
                    showToast("样例数据不可删除哦");
                    return;
                }
                if (charge.isSpecialTypeCharge()) {
                    logger.d("open special userCharge detail!");
                    return;
                }
                startActivityForResult(AddRecordActivity.buildChargeIntent(this, charge.getChargeId()),
                        requestCodeModify);
                break;
            case R.id.delete:
                if (sampleData) {
                    showToast("样例数据不可删除哦");
                    break;
                }
                confirmDelete();
            default:
                break;
        }
    }

    /**
     * A successful edit closes this screen; results for other request codes go to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == requestCodeModify) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
