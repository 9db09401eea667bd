/*
 * A ViewPager adapter that shows one page per charge or image item, loading each picture with
 * Picasso into a JZImageViewer and laying a detail text panel over it. setItems supplies the
 * pages. setDetail supplies a loan or expense record and an extra amount, which are read only when
 * image-type pages are bound, so it needs to be called before those pages are created or
 * refreshed. Tapping any image flips one shared visibility flag, re-binds the panels of all
 * attached pages, and posts a ChargeClickEvent on the app event bus. A successful image load posts
 * an ImageLoadedEvent carrying the page position.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.event.ChargeClickEvent;
import com.lormevio.accounting.event.ImageLoadedEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageViewer;
import com.lormevio.accounting.util.CameraUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.MoneyUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChargeImageAdapter extends PagerAdapter {

    /**
     * Type codes produced by getItemType. Anything it cannot classify gets -1, which matches no
     * switch case, so that page gets no image url and no detail text.
     */
    private static final int TYPE_CHARGE = 1;
    private static final int TYPE_CHARGE_IMAGE = 2;
    private static final int TYPE_OTHER_IMAGE = 3;

    private Context context;
    /**
     * Read only for image pages: a LoanOwed for TYPE_OTHER_IMAGE and an ExpenseCharge for
     * TYPE_CHARGE_IMAGE; any other class makes the binders leave the text views unchanged.
     */
    private Parcelable detail;
    private List<Parcelable> items = new ArrayList<>();
    /**
     * One flag shared by every page, so a tap on any image shows or hides the panels of all pages
     * together.
     */
    private boolean detailVisible = true;
    /**
     * Zero hides the interest and subsidy rows; for settled expenses the sign also picks the
     * label.
     */
    private double extraMoney;
    private String reimburseType;
    private Logger logger = new Logger("ChargeImageAdapter");

    public ChargeImageAdapter(Context context) {
        this.context = context;
    }

    public boolean isDetailVisible() {
        return detailVisible;
    }

    /**
     * A null list is ignored and the current pages stay; otherwise the entries are copied into the
     * adapter's own list before notifying.
     */
    public void setItems(List<Parcelable> items) {
        if (items == null) return;
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Does not notify or re-bind, so pages already created keep their old text until
     * refreshExtraMsg runs with the panel visible.
     */
    public void setDetail(Parcelable detail, double extraMoney, String reimburseType) {
        this.detail = detail;
        this.extraMoney = extraMoney;
        this.reimburseType = reimburseType;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public Parcelable getItem(int position) {
        // Returns null for any out-of-range position instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The page key returned by instantiateItem is the inflated view itself.
        return view == o;
    }

    /**
     * Walks only the pages currently attached to the pager and uses the position tag set in
     * instantiateItem to find each page's item; children without the panel are skipped.
     */
    private void refreshExtraMsg(ViewGroup container) {
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = container.getChildAt(i);
            View extraMsgLayout = child.findViewById(R.id.charge_extra_msg);
            if (extraMsgLayout != null) {
                if (detailVisible) {
                    extraMsgLayout.setVisibility(View.VISIBLE);
                    int position = (Integer) child.getTag();
                    updateDetailMsgData(child, items.get(position));
                } else {
                    extraMsgLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        View chargeImageLayout = LayoutInflater.from(context)
                .inflate(R.layout.list_charge_image, container, false);
        // the page position is kept as tag so the detail message can be refreshed later
        chargeImageLayout.setTag(position);
        final JZImageViewer chargeImage = (JZImageViewer) chargeImageLayout.findViewById(R.id.image_viewer);
        final View extraMsgLayout = chargeImageLayout.findViewById(R.id.charge_extra_msg);
        final View loading = chargeImageLayout.findViewById(R.id.loading);
        // ViewPager only requests positions below getCount, so no bounds check is done here.
        final Parcelable item = items.get(position);
        if (detailVisible) {
            extraMsgLayout.setVisibility(View.VISIBLE);
            updateDetailMsgData(chargeImageLayout, item);
        } else {
            extraMsgLayout.setVisibility(View.GONE);
        }
        String url = null;
        switch (getItemType(item)) {
            case TYPE_CHARGE:
                UserCharge charge = (UserCharge) item;
                url = charge.getImgUrl();
                break;
            case TYPE_CHARGE_IMAGE:
            case TYPE_OTHER_IMAGE:
                url = ((UserImages) item).getImageUrl();
                break;
        }

        // The url stays null for type -1 and is passed as is to CameraUtils.
        Uri imageUri = CameraUtils.getImageUri(context, url);
        // Both callbacks hide the spinner, but only a successful load announces the position, so
        // listeners never hear about failed images.
        Picasso.with(context).load(imageUri).into(chargeImage, new Callback() {
            @Override
            public void onSuccess() {
                loading.setVisibility(View.GONE);
                JZApp.getEBus().post(new ImageLoadedEvent(position));
            }

            @Override
            public void onError() {
                loading.setVisibility(View.GONE);
            }
        });
        chargeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flip first, then refresh, so every attached page, not just this one, reflects
                // the new state.
                detailVisible = !detailVisible;
                refreshExtraMsg(container);
                JZApp.getEBus().post(new ChargeClickEvent(item, false));
            }
        });

        container.addView(chargeImageLayout);
        return chargeImageLayout;
    }

    /**
     * A UserImages with imageType 1 maps to TYPE_CHARGE_IMAGE and with 2 to TYPE_OTHER_IMAGE; any
     * other imageType (for example 3) and any other class give -1.
     */
    private int getItemType(Parcelable item) {
        int type = -1;
        if (item instanceof UserCharge) {
            type = TYPE_CHARGE;
        } else if (item instanceof UserImages) {
            UserImages userImages = (UserImages) item;
            if (userImages.getImageType() == 1) {
                type = TYPE_CHARGE_IMAGE;
            } else if (userImages.getImageType() == 2) {
                type = TYPE_OTHER_IMAGE;
            }
        }
        return type;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View chargeImageLayout = (View) object;
        JZImageViewer chargeImage = (JZImageViewer) chargeImageLayout.findViewById(R.id.image_viewer);
        // Cancelling the pending load keeps a late Picasso result from landing in a view that has
        // left the pager.
        Picasso.with(context).cancelRequest(chargeImage);
        container.removeView(chargeImageLayout);
    }

    private void updateDetailMsgData(View chargeImageView, Parcelable data) {
        // Any exception, such as a null bill type, account or book, is logged and swallowed, so
        // the page shows partly filled text instead of crashing.
        try {
            final TextView right0TV = (TextView) chargeImageView.findViewById(R.id.right_0);
            final TextView right1TV = (TextView) chargeImageView.findViewById(R.id.right_1);
            final TextView right2TV = (TextView) chargeImageView.findViewById(R.id.right_2);
            final TextView left0TV = (TextView) chargeImageView.findViewById(R.id.left_0);
            final TextView left1TV = (TextView) chargeImageView.findViewById(R.id.left_1);
            final TextView left2TV = (TextView) chargeImageView.findViewById(R.id.left_2);
            final TextView left3TV = (TextView) chargeImageView.findViewById(R.id.left_3);
            final TextView memoTV = (TextView) chargeImageView.findViewById(R.id.charge_memo);
            // Hidden by default; only the settled-expense binding makes this view visible again.
            left3TV.setVisibility(View.GONE);
            int type = getItemType(data);
            switch (type) {
                case TYPE_CHARGE: {
                    UserCharge charge = (UserCharge) data;
                    UserBillType billType = charge.getUserBillType();
                    String typeName;
                    // Bill type 0 picks the income label and every other value the expense label,
                    // e.g. a type-1 bill named X with money 12.5 gives "X支出：" followed by the
                    // formatted amount and "元".
                    if (billType.getType() == 0) {
                        typeName = "收入";
                    } else {
                        typeName = "支出";
                    }
                    String moneyMsg = String.format("%s%s：%s元", billType.getName(), typeName, MoneyUtils.formatMoney(charge.getMoney()));
                    left0TV.setText(moneyMsg);
                    String currentUserId = JZApp.getCurrentUser().getUserId();
                    // The paying-account line is shown only for charges owned by the signed-in
                    // user.
                    if (!TextUtils.equals(charge.getUserId(), currentUserId)) {
                        right0TV.setVisibility(View.GONE);
                    } else {
                        right0TV.setVisibility(View.VISIBLE);
                        String accountMsg = String.format("%s账户：%s", typeName, charge.getFundAccount().getAccountName());
                        right0TV.setText(accountMsg);
                    }
                    AccountBook accountBook = charge.getAccountBook();
                    String book = String.format("账本：%s(%s)", accountBook.getName(), accountBook.isShareBook() ? "共享" : "个人");
                    left1TV.setText(book);

                    // "我" is used only when the member list is null; an empty list leaves the
                    // builder empty, deleteCharAt is skipped, and the line ends up with no names.
                    String members = "我";
                    if (charge.getMemberCharges() != null) {
                        StringBuilder memberMsg = new StringBuilder();
                        for (MemberCharge memberCharge : charge.getMemberCharges()) {
                            memberMsg.append(memberCharge.getMember().getName()).append(" ");
                        }
                        if (memberMsg.length() > 0) {
                            // Drops the trailing separator, e.g. members A and B build "A B " and
                            // become "A B".
                            memberMsg.deleteCharAt(memberMsg.length() - 1);
                        }
                        members = memberMsg.toString();
                    }

                    left2TV.setText("成员：" + members);
                    if (TextUtils.isEmpty(charge.getMemo())) {
                        memoTV.setVisibility(View.GONE);
                    } else {
                        memoTV.setVisibility(View.VISIBLE);
                        memoTV.setText("备注：" + charge.getMemo());
                    }
                    break;
                }
                case TYPE_CHARGE_IMAGE:
                    bindExpenseDetail(right0TV, right1TV, right2TV, left0TV, left1TV, left2TV, left3TV, memoTV);
                    break;
                case TYPE_OTHER_IMAGE:
                    bindLoanOwedDetail(right0TV, right1TV, right2TV, left0TV, left1TV, left2TV, memoTV);
                    break;
            }
        } catch (Exception e) {
            logger.d("updateDetailMsgData failed!", e);
        }
    }

    /**
     * The parameter names describe where each label goes, not the view ids. Type 0 is the lending
     * side and any other value the borrowing side; getIsEnd() == 1 selects the settled layout.
     */
    private void bindLoanOwedDetail(TextView counterPartyFund, final TextView payOrRecFoundTV, final TextView repayOrRecDateTV, final TextView borrowerTV, final TextView moneyTV, final TextView rateTv, final TextView memoTV) {
        if (detail instanceof LoanOwed) {
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            LoanOwed loanOwed = (LoanOwed) detail;
            if (TextUtils.isEmpty(loanOwed.getMemo())) {
                memoTV.setVisibility(View.GONE);
            } else {
                memoTV.setText("备注：" + loanOwed.getMemo());
            }

            if (loanOwed.getType() == 0) {
                borrowerTV.setText("被谁借款：" + loanOwed.getLenderOrBorrower());
                counterPartyFund.setText("借出账户：" + loanOwed.getTargetFund().getAccountName());
                // Settled: total amount, interest in rateTv, settling account, and end date in
                // repayOrRecDateTV. Unsettled: remaining amount, repayment date in rateTv, and
                // interest in payOrRecFoundTV.
                if (loanOwed.getIsEnd() == 1) {
                    moneyTV.setText("借出款总额：" + MoneyUtils.formatMoney(loanOwed.getLoanOwedMoney()));
                    bindInterest(rateTv, true);
                    payOrRecFoundTV.setText("结清账户：" + loanOwed.geteTargetFund().getAccountName());
                    bindDate(repayOrRecDateTV, loanOwed, format, true);
                } else {
                    moneyTV.setText("剩余借出款：" + MoneyUtils.formatMoney(loanOwed.getLoanOwedMoney()));
                    bindDate(rateTv, loanOwed, format, false);
                    bindInterest(payOrRecFoundTV, true);
                }
            } else {
                borrowerTV.setText("欠谁钱款：" + loanOwed.getLenderOrBorrower());
                counterPartyFund.setText("借入账户：" + loanOwed.getTargetFund().getAccountName());
                loanOwed.getRate();
                if (loanOwed.getIsEnd() == 1) {
                    moneyTV.setText("欠款总额：" + MoneyUtils.formatMoney(loanOwed.getLoanOwedMoney()));
                    bindInterest(rateTv, false);
                    payOrRecFoundTV.setText("结清账户：" + loanOwed.geteTargetFund().getAccountName());
                    bindDate(repayOrRecDateTV, loanOwed, format, true);
                } else {
                    moneyTV.setText("剩余欠款：" + MoneyUtils.formatMoney(loanOwed.getLoanOwedMoney()));
                    bindDate(rateTv, loanOwed, format, false);
                    bindInterest(payOrRecFoundTV, false);
                }
            }
        }
    }

    private void bindInterest(TextView rateTv, boolean isLend) {
        // Visibility and text both key on extraMoney being exactly zero, so a zero interest hides
        // the row instead of showing 0.
        rateTv.setVisibility(extraMoney == 0 ? View.GONE : View.VISIBLE);
        if (extraMoney != 0) {
            String moneyStr = (isLend ? "利息收入：" : "利息支出：") + MoneyUtils.formatMoney(extraMoney);
            rateTv.setText(moneyStr);
        }
    }

    /**
     * Visibility depends on the repay date even in the settled case, so a loan without a repay
     * date also hides its end date.
     */
    private void bindDate(TextView repayOrRecDateTV, LoanOwed loanOwed, SimpleDateFormat format, boolean isEnd) {
        if (loanOwed.getRecoverOrRePayDate() != null) {
            String dateStr = isEnd ? "结清日期：" + format.format(loanOwed.getEndDate()) : "还款日期：" + format.format(loanOwed.getRecoverOrRePayDate());
            repayOrRecDateTV.setText(dateStr);
        }
        repayOrRecDateTV.setVisibility(loanOwed.getRecoverOrRePayDate() == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Called with right_0, right_1, right_2, left_0, left_1, left_2, left_3 in that order, so the
     * text each view gets follows the labels set here rather than the parameter names.
     */
    private void bindExpenseDetail(TextView projectTV, TextView waitForReimburseTV, TextView reimburseDateTV, TextView reimbursePosTV, TextView reimburseAccountTV, TextView moneyTV, TextView payDateTV, TextView memoTV) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        if (detail instanceof ExpenseCharge) {
            ExpenseCharge expenseCharge = (ExpenseCharge) detail;
            reimbursePosTV.setText("报销类型：" + reimburseType);
            reimburseAccountTV.setText("支出账户：" + expenseCharge.getPayFund().getAccountName());
            // A missing project is shown as "无" rather than left blank.
            projectTV.setText("所属项目：" + (expenseCharge.getProject() == null ? "无" : expenseCharge.getProject().getpName()));
            if (TextUtils.isEmpty(expenseCharge.getMemo())) {
                memoTV.setVisibility(View.GONE);
            } else {
                memoTV.setText("备注：" + expenseCharge.getMemo());
            }
            // Settled when getiEnd() == 1; the collected amount is money plus extraMoney, e.g. 100
            // and 20 give 120 with a subsidy line of 20, while 100 and -30 give 70 with a bad-debt
            // line of -30.
            if (expenseCharge.getiEnd() == 1) {
                payDateTV.setVisibility(View.VISIBLE);
                moneyTV.setText("领款金额：" + MoneyUtils.formatMoney(expenseCharge.getMoney() + extraMoney));
                payDateTV.setText("结清日期：" + format.format(expenseCharge.getSettleDate()));
                waitForReimburseTV.setText("结清账户：" + expenseCharge.getSettleFund().getAccountName());
                // INVISIBLE rather than GONE keeps the row's space when the extra amount is zero.
                reimburseDateTV.setVisibility(extraMoney == 0 ? View.INVISIBLE : View.VISIBLE);
                String extraMoneyMsg = (extraMoney < 0 ? "报销坏账：" : "补贴收入：") + MoneyUtils.formatMoney(extraMoney);
                reimburseDateTV.setText(extraMoneyMsg);
            } else {
                moneyTV.setText("支出日期：" + format.format(expenseCharge.getPayDate()));
                waitForReimburseTV.setText("待报销款：" + MoneyUtils.formatMoney(expenseCharge.getMoney()));
                // Unsettled expenses show no extra-amount row, because the amount only applies
                // after settlement.
                reimburseDateTV.setVisibility(View.GONE);
            }
        }
    }
}
