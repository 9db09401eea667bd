/*
 * Shows a swipeable pager of bill images and lets the user save the current one to the device
 * gallery. onCreate picks one of two modes by whether a non-empty charge id extra is present: it
 * either loads the user's charges asynchronously and focuses the matching one, or takes a ready
 * list of images plus the record they belong to. chargeType, set once in onCreate, then decides
 * how the toolbar title is built and where saveImage reads the image URL, date and memo. An
 * event-bus subscription lets page clicks either open the save dialog or refresh the toolbar.
 * Saving downloads the image off the main thread and inserts it into MediaStore, reporting the
 * outcome with a toast.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeImageAdapter;
import com.lormevio.accounting.event.ChargeClickEvent;
import com.lormevio.accounting.event.ImageLoadedEvent;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.dialog.PictureTakerDialog;
import com.lormevio.accounting.util.CameraUtils;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.StatusBarUtil;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ChargeImageActivity extends BaseActivity {

    /**
     * Intent extra keys shared by the newIntent* factories and onCreate; only the presence of a
     * non-empty charge id selects charge-id mode.
     */
    private static final String CHARGE_ID_KEY = "PARAM_CHARGE_ID";
    private static final String BOOKS_ID_KEY = "PARAM_BOOKS_ID";
    private static final String UIS_KEY = "PARAM_UIS";
    private static final String DETAIL_KEY = "PARAM_DETAIL";
    private static final String MONEY_KEY = "PARAM_MONEY";
    private static final String BILL_NAME_KEY = "PARAM_BILL_NAME";
    private static final String CUR_POS_KEY = "PARAM_CUR_POS";

    private ViewPager pager;
    private Toolbar toolbar;
    private boolean fromChargeId;
    /**
     * Items handed in by the caller in images mode; unused when loading by charge id.
     */
    private ArrayList<Parcelable> images;
    /**
     * Record the images belong to; its concrete type sets chargeType, and it stays null in
     * charge-id mode.
     */
    private Parcelable detail;
    // 0: user charges, 1: loan owed, 2: expense charge
    private int chargeType;
    /**
     * Passed to the adapter with billName through setDetail; reads as 0 when the extra is absent.
     */
    private double money;
    private String billName;
    private ChargeImageAdapter adapter;
    /**
     * Created lazily on the first saveScreenshot call, reused on later calls and recycled in
     * onDestroy.
     */
    private Bitmap screenshot;

    /**
     * Charge-id mode without a books id, so loadChargeImages receives null for booksId.
     */
    public static Intent newIntentForCharge(Context context, ChargeItemData chargeItemData) {
        Intent intent = new Intent(context, ChargeImageActivity.class);
        intent.putExtra(CHARGE_ID_KEY, chargeItemData.getChargeId());
        return intent;
    }

    /**
     * Images mode: curPos is the page shown first, and chargeDetail decides whether the pages are
     * treated as loan or expense images.
     */
    public static Intent newIntentForImages(Context context, ArrayList<UserImages> images, int curPos,
                                            Parcelable chargeDetail, Double money, String billName) {
        Intent intent = new Intent(context, ChargeImageActivity.class);
        intent.putExtra(UIS_KEY, images);
        intent.putExtra(DETAIL_KEY, chargeDetail);
        intent.putParcelableArrayListExtra(UIS_KEY, images);
        intent.putExtra(CUR_POS_KEY, curPos);
        intent.putExtra(BILL_NAME_KEY, billName);
        intent.putExtra(MONEY_KEY, money);
        return intent;
    }

    /**
     * Charge-id mode scoped to a given books id.
     */
    public static Intent newIntentForChargeId(Context context, String chargeId, String booksId) {
        Intent intent = new Intent(context, ChargeImageActivity.class);
        intent.putExtra(CHARGE_ID_KEY, chargeId);
        intent.putExtra(BOOKS_ID_KEY, booksId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_image);
        String chargeId = getIntent().getStringExtra(CHARGE_ID_KEY);
        // Both null and "" count as absent, which sends the activity into images mode.
        fromChargeId = !TextUtils.isEmpty(chargeId);
        if (fromChargeId) {
            // Type 0 means every pager item is itself a UserCharge carrying its own URL, date and
            // memo.
            chargeType = 0;
            initViews();
            loadChargeImages(chargeId, getIntent().getStringExtra(BOOKS_ID_KEY));
        } else {
            detail = getIntent().getParcelableExtra(DETAIL_KEY);
            images = getIntent().getParcelableArrayListExtra(UIS_KEY);
            money = getIntent().getDoubleExtra(MONEY_KEY, 0);
            billName = getIntent().getStringExtra(BILL_NAME_KEY);
            // A detail that is neither type leaves chargeType at its default of 0.
            if (detail instanceof ExpenseCharge) {
                chargeType = 2;
            } else if (detail instanceof LoanOwed) {
                chargeType = 1;
            }
            // initViews must come first: it creates the adapter used below and, because detail is
            // already set, titles the toolbar from it.
            initViews();
            int curPos = getIntent().getIntExtra(CUR_POS_KEY, 0);
            updateTitle();
            adapter.setItems(images);
            adapter.setDetail(detail, money, billName);
            // Set after setItems so the requested page exists in the adapter.
            pager.setCurrentItem(curPos);
        }
        // ImageLoadedEvent is ignored; a ChargeClickEvent either opens the save dialog for its
        // image or re-reads the adapter's detail visibility through updateTitle.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof ImageLoadedEvent) {
                    return;
                } else if (o instanceof ChargeClickEvent) {
                    ChargeClickEvent event = (ChargeClickEvent) o;
                    if (event.showSave) {
                        showSaveDialog(event.image);
                    } else {
                        updateTitle();
                    }
                }
            }
        }));
    }

    private void initViews() {
        pager = findViewById(R.id.pager);
        toolbar = findViewById(R.id.toolbar);

        // In charge-id mode detail is null here, so the title is set later by updateTitle once the
        // charges load.
        if (detail != null) {
            if (chargeType == 1) {
                LoanOwed loanOwed = (LoanOwed) detail;
                toolbar.setTitle(loanOwed != null
                        ? DateFormat.getDateInstance().format(loanOwed.getLoanOwedDate()) : "");
            } else if (chargeType == 2) {
                ExpenseCharge expenseCharge = ((ExpenseCharge) detail);
                toolbar.setTitle(expenseCharge != null
                        ? DateFormat.getDateInstance().format(expenseCharge.getPayDate()) : "");
            }
        }

        setSupportActionBar(toolbar);
        // mutate() gives this toolbar its own drawable copy, so the white tint does not spread to
        // other users of the same icon resource.
        Drawable navigationIcon = toolbar.getNavigationIcon().mutate();
        navigationIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        toolbar.setNavigationIcon(navigationIcon);
        toolbar.setTitleTextColor(Color.WHITE);

        adapter = new ChargeImageAdapter(this);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle();
                // With 5 images, reaching position 4 shows the "last image" toast.
                if (position == adapter.getCount() - 1) {
                    showToast("已经是最后一张咯");
                }
            }
        });

        StatusBarUtil.setLightStatusBar(getWindow(), false);
        // The download button saves whatever item the pager currently shows.
        findViewById(R.id.download_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Parcelable item = adapter.getItem(pager.getCurrentItem());
                saveImage(item);
            }
        });
    }

    /**
     * The Save button starts the asynchronous save and dismisses the dialog at once; the result
     * arrives later as a toast.
     */
    private void showSaveDialog(final Parcelable image) {
        final PictureTakerDialog dialog = new PictureTakerDialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_save_to_album);
        dialog.findViewById(R.id.save_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage(image);
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.cancel_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Type 0 takes everything from the UserCharge item; types 1 and 2 take only the URL from the
     * UserImages item and the date and memo from the detail record.
     */
    private void saveImage(final Parcelable image) {
        String imgUrl = null;
        Date date = null;
        String memo = null;
        if (chargeType == 0) {
            UserCharge userCharge = (UserCharge) image;
            imgUrl = userCharge.getImgUrl();
            date = userCharge.getDate();
            memo = userCharge.getMemo();
        } else if (chargeType == 1) {
            UserImages userImages = (UserImages) image;
            LoanOwed loanOwed = (LoanOwed) detail;
            imgUrl = userImages.getImageUrl();
            date = loanOwed.getLoanOwedDate();
            memo = loanOwed.getMemo();
        } else if (chargeType == 2) {
            UserImages userImages = (UserImages) image;
            ExpenseCharge expenseCharge = (ExpenseCharge) detail;
            imgUrl = userImages.getImageUrl();
            date = expenseCharge.getPayDate();
            memo = expenseCharge.getMemo();
        }
        // An unmatched chargeType reaches here with all three values null.
        saveImageToAlbum(imgUrl, date, memo);
    }

    private void saveImageToAlbum(final String imageUrl, final Date date, final String memo) {
        // Picasso's get() downloads synchronously, so this body relies on the worker-thread
        // transformer applied below.
        Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> e) throws Exception {
                Uri uri = CameraUtils.getUriFromPath(getContext(), imageUrl);
                Bitmap bitmap = Picasso.with(getContext()).load(uri).get();
                String title = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
                // insertImage returns null when the insert fails, which becomes false and the
                // failure toast.
                String url = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, title, memo);
                e.onSuccess(url != null);
            }
        }).compose(JZApp.<Boolean>workerSIOThreadChange())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        showToast(aBoolean ? "已保存到相册" : "保存失败");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("保存失败");
                        logger.d("saveImageToAlbum failed!", throwable);
                    }
                });
    }

    /**
     * Does nothing without storage permission; otherwise it draws the pager into a bitmap as wide
     * as the pager and as tall as the status bar.
     */
    private void saveScreenshot() {
        if (!hasStoragePermission())
            return;

        Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> e) throws Exception {
                int statusBarHeight = StatusBarUtil.getStatusBarHeight(getContext());
                if (screenshot == null) {
                    screenshot = Bitmap.createBitmap(pager.getWidth(), statusBarHeight, Bitmap.Config.ARGB_8888);
                }
                Canvas canvas = new Canvas(screenshot);
                pager.draw(canvas);
                boolean result = MoneyUtils.saveBitmap(screenshot);
                e.onSuccess(result);
            }
        }).compose(JZApp.<Boolean>workerSThreadChange())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        // The status bar style is switched according to whether
                        // MoneyUtils.saveBitmap reported success.
                        if (aBoolean) {
                            StatusBarUtil.setLightStatusBar(getWindow(), false);
                        } else {
                            StatusBarUtil.setLightStatusBar(getWindow(), true);
                        }
                    }
                });
    }

    /**
     * The toolbar is shown only while the adapter reports its detail as visible; the title comes
     * from the current item's date for type 0 and from the detail record for types 1 and 2.
     */
    private void updateTitle() {
        if (adapter.isDetailVisible()) {
            if (chargeType == 0) {
                UserCharge userCharge = (UserCharge) adapter.getItem(pager.getCurrentItem());
                toolbar.setTitle(userCharge != null ? DateFormat.getDateInstance()
                        .format(userCharge.getDate()) : "");
            } else if (chargeType == 1) {
                LoanOwed loanOwed = (LoanOwed) detail;
                toolbar.setTitle(loanOwed != null ? DateFormat.getDateInstance()
                        .format(loanOwed.getLoanOwedDate()) : "");
            } else if (chargeType == 2) {
                ExpenseCharge expenseCharge = ((ExpenseCharge) detail);
                toolbar.setTitle(expenseCharge != null
                        ? DateFormat.getDateInstance().format(expenseCharge.getPayDate()) : "");
            }
        }
        toolbar.setVisibility(adapter.isDetailVisible() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the bitmap's pixel memory; the bitmap only exists if saveScreenshot has run.
        if (screenshot != null) {
            screenshot.recycle();
        }
    }

    /**
     * The focus index counts the charges before the first one whose id matches: for ids [a, b, c]
     * and target b, the loop consumes a (focus 1), then b matches and stops, so focus is 1.
     */
    private void loadChargeImages(final String chargeId, String booksId) {
        addDisposable(DaoProvider.getInstance().getDataSync()
                .loadUserCharges(this, JZApp.getCurrentUser().getUserId(), booksId)
                .compose(JZApp.<List<UserCharge>>workerSThreadChange())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> userCharges) throws Exception {
                        int focus = 0;
                        Iterator<UserCharge> chargeIt = userCharges.iterator();
                        while (chargeIt.hasNext() && !TextUtils.equals(chargeIt.next().getChargeId(), chargeId)) {
                            focus += 1;
                        }
                        // When nothing matches, the loop runs out with focus equal to the size, so
                        // it falls back to the first page; an empty list also lands here.
                        if (focus >= userCharges.size()) {
                            logger.d("focus charge image not found!!!!!!");
                            focus = 0;
                        }
                        // Copied because a List<UserCharge> cannot be passed where a
                        // List<Parcelable> is expected.
                        List<Parcelable> result = new ArrayList<>();
                        result.addAll(userCharges);
                        adapter.setItems(result);
                        // Jumps without animation so the pager opens directly on the tapped
                        // charge.
                        pager.setCurrentItem(focus, false);
                        updateTitle();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("loadChargeImages failed!", throwable);
                    }
                }));
    }

    /**
     * Swipe-back, status bar tinting and the base navigation are all turned off for this
     * full-screen viewer.
     */
    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    protected boolean isStatusBarTinted() {
        return false;
    }

    @Override
    protected boolean isNavigationEnabled() {
        return false;
    }
}
