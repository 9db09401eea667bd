/*
 * Runs the screen for entering a new charge or editing an existing one. The user sets an amount on
 * a custom number keyboard and picks a category from a grid, plus a fund account, date and time,
 * members, an account book, a memo and a photo; the record is then validated and saved through
 * DaoProvider's data sync. onCreate builds or loads the `charge` field, and bindChargeToViews
 * fills the views from it. It then fans out to asynchronous loads of categories (switchRecordType
 * → loadUserBillTypes → applyUserBillTypes), fund accounts, members and books, whose callbacks and
 * the app event bus keep changing that same object. Saving runs saveCharge → validateCharge →
 * checkAutoConfig → persistCharge, with an optional detour through the auto-config dialog;
 * save-and-next persists and resets the form for another entry instead of closing.
 */
package com.lormevio.accounting.jz;

import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.Observable;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BooksTypeAdapter;
import com.lormevio.accounting.adapter.CategoryAdapter;
import com.lormevio.accounting.adapter.ViewUtils;
import com.lormevio.accounting.event.AccountBookChangeEvent;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.event.BillTypeSelectEvent;
import com.lormevio.accounting.event.BookSwitchEvent;
import com.lormevio.accounting.event.ChargeTypeEditEvent;
import com.lormevio.accounting.event.CreditRefundEvent;
import com.lormevio.accounting.event.EventBusMessage;
import com.lormevio.accounting.event.MemberChangeEvent;
import com.lormevio.accounting.event.UserBillTypeEvent;
import com.lormevio.accounting.dao.FundBillTypeDao;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.dialog.CalendarDialog;
import com.lormevio.accounting.dialog.ConfirmDialog2;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.dialog.MemberSelectDialog;
import com.lormevio.accounting.dialog.PictureTakerDialog;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.AnalyticsUtils;
import com.lormevio.accounting.util.CameraUtils;
import com.lormevio.accounting.util.ChargeAmountAnimator;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.Result;
import com.lormevio.accounting.util.SpUtils;
import com.lormevio.accounting.ui.NumEquationView;
import com.lormevio.accounting.ui.NumInputView;
import com.lormevio.accounting.ui.NumKeyboardView;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;
import com.zfdang.multiple_images_selector.ImagesSelectorActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Acts as the click listener for its own views and the picture dialog's buttons, and as the
 * callback target of the calendar, fund account and member dialogs, all of which write into
 * `charge`.
 */
public class AddRecordActivity extends BaseActivity implements
		View.OnClickListener,
		CalendarDialog.OnDateSelectListener,
		FundAccountDialog.OnFundAccountSelectListener,
		MemberSelectDialog.OnMembersSelectListener {

	@Retention(RetentionPolicy.SOURCE)
	@interface SourceMarker {
	}

	/**
	 * Column count of the category grid's GridLayoutManager.
	 */
	private static final int CHARGE_TYPE_SPAN_COUNT = 5;
	/**
	 * Show types written by buildChargeIntent and buildDateIntent; SHOW_TYPE_MODIFY makes onCreate
	 * load an existing charge, and postChargeSavedEvent reports 1 for it and 0 otherwise.
	 */
	private static final int SHOW_TYPE_NEW = 0;
	private static final int SHOW_TYPE_MODIFY = 1;
	/**
	 * Request codes matched in onRequestPermissionsResult and onActivityResult;
	 * REQUEST_PICK_BILL_TYPE is public, and its result is upserted into the category adapter.
	 */
	private static final int REQUEST_STORAGE_PERMISSION = 34;
	private static final int REQUEST_CHARGE_IMAGE = 51;
	public static final int REQUEST_PICK_BILL_TYPE = 53;
	private static final int REQUEST_PICK_ALBUM_IMAGE = 294;

	/**
	 * Intent extra keys read in onCreate; EXTRA_AUTO_CONFIG_HAS_FUND_ACCOUNT defaults to true, and
	 * only an explicit false makes updateFundAccountList open the account dialog once.
	 */
	private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
	private static final String EXTRA_SHOW_TYPE = "PARAM_SHOW_TYPE";
	private static final String EXTRA_FUND = "PARAM_FUND";
	private static final String EXTRA_AUTO_CONFIG_HAS_FUND_ACCOUNT = "PARAM_AUTO_CONFIG_HAS_FUND_ACCOUNT";
	private static final String EXTRA_CHARGE_DATE = "PARAM_CHARGE_DATE";
	/**
	 * onCreate treats the launch as coming from a widget only when this extra holds the literal
	 * "PARAM_WIDGET"; a successful save then closes every activity instead of only this one.
	 */
	public static final String EXTRA_WIDGET = "PARAM_WIDGET";
	public static final String EXTRA_ADD_RECORD_RESULT = "RESULT_ADD_RECORD";

	/**
	 * A RESULT_OK from this request finishes with the charge as the result; any other result code
	 * saves the charge normally in onActivityResult.
	 */
	private static final int REQUEST_AUTO_CONFIG = 17;

	/**
	 * Chooses the mode from chargeId: null or "" gives SHOW_TYPE_NEW plus an analytics event, and
	 * "abc" gives SHOW_TYPE_MODIFY. The id is written to the extras either way.
	 */
	public static Intent buildChargeIntent(Context context, String chargeId) {
		if (TextUtils.isEmpty(chargeId)) {
			AnalyticsUtils.onEvent(context, "ab_accounting", "记一笔账");
		}
		Intent intent = new Intent(context, AddRecordActivity.class);
		intent.putExtra(EXTRA_SHOW_TYPE,TextUtils.isEmpty(chargeId)? SHOW_TYPE_NEW: SHOW_TYPE_MODIFY);
		intent.putExtra(EXTRA_CHARGE_ID, chargeId);
		return intent;
	}

	/**
	 * Sets no show type, so onCreate falls back to SHOW_TYPE_NEW and attaches the given account to
	 * the new charge, marking it preselected.
	 */
	public static Intent buildFundIntent(Context context, FundAccount accountCharge) {
		AnalyticsUtils.onEvent(context, "ab_accounting", "记一笔账");
		Intent intent = new Intent(context, AddRecordActivity.class);
		intent.putExtra(EXTRA_FUND, accountCharge);
		return intent;
	}

	/**
	 * The date is in epoch milliseconds; onCreate uses it for the charge's day but stamps the
	 * detail time with the current clock time.
	 */
	public static Intent buildDateIntent(Context context, long date) {
		AnalyticsUtils.onEvent(context, "ab_accounting", "记一笔账");
		Intent intent = new Intent(context, AddRecordActivity.class);
		intent.putExtra(EXTRA_SHOW_TYPE, SHOW_TYPE_NEW);
		intent.putExtra(EXTRA_CHARGE_DATE, date);
		return intent;
	}

	/**
	 * Keeps the RGB of the given color and sets alpha to 127 only when a skin is loaded and its
	 * app_name string equals "skinSky"; otherwise alpha is 255. For example, 0xFF336699 becomes
	 * 0x7F336699 under that skin.
	 */
	public int resolveSkinColor(int color) {
		SkinManager manager = SkinManager.getInstance();
		boolean skinLoaded = manager.isSkinLoaded();
		boolean sky = "skinSky".equals(manager.getSkinResources()
				.getString("app_name"));
		return Color.argb(!skinLoaded || !sky ? 255 : 127, Color.red(color), Color.green(color), Color.blue(color));
	}

	private Logger logger = new Logger();
	private int showType = SHOW_TYPE_NEW;
	private PictureTakerDialog pictureDialog;
	private CalendarDialog calendarDialog;
	private FundAccountDialog fundAccountDialog;

	/**
	 * True while saveImage is running; both keyboard save actions refuse to save until it is
	 * cleared on success or failure.
	 */
	private boolean imageSaving = false;
	/**
	 * Set when an existing charge is edited. It changes member filtering, book selection, calendar
	 * type, member dialog type and type/clientAddDate assignment, and it turns off fund account
	 * syncing from the category.
	 */
	private boolean modifyMode = false;
	/**
	 * Set when the launch intent carried a fund account; stops applyUserBillTypes and
	 * onBillTypeSelected from overriding that account with the category's linked one.
	 */
	private boolean fundPreselected = false;
	/**
	 * Counts direct storage permission requests; once above 5, the rationale dialog's button opens
	 * app settings instead of asking again.
	 */
	private int storagePermissionRetries = 0;
	/**
	 * Kept so onDestroy can unregister the same listener instance.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

	private PopupWindow booksPopup;
	private BooksTypeAdapter booksAdapter;
	private BottomSheetBehavior bottomSheet;
	private MemberSelectDialog memberDialog;
	private CategoryAdapter chargeTypeAdapter;
	/**
	 * Held so a running color animation can be cancelled before the next one starts on the same
	 * view.
	 */
	ChargeAmountAnimator amountAnimator;
	private View rootView;
	/**
	 * The single record every view and callback reads and mutates. It stays null while a modify
	 * load is pending or after it found nothing, which is why most handlers return early on null.
	 */
	private UserCharge charge;
	/**
	 * Clone of the last charge saved with save-and-next; onBackPressed hands it back as the
	 * activity result.
	 */
	private UserCharge lastSavedCharge;
	private boolean fromWidget;
	/**
	 * The "HH:mm" time shown when the calendar last opened; saveCharge compares it with the
	 * charge's time to log a time-selection event.
	 */
	private String lastDetailTime;

	/**
	 * initViews must run first because every later step looks views up through rootView. With no
	 * saved state the charge comes from the intent; otherwise it is restored from the bundle
	 * written by onSaveInstanceState.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_record);
		initViews();
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			String chargeId = intent.getStringExtra(EXTRA_CHARGE_ID);
			fromWidget = "PARAM_WIDGET".equals(intent.getStringExtra(EXTRA_WIDGET));
			showType = intent.getIntExtra(EXTRA_SHOW_TYPE, SHOW_TYPE_NEW);
			// In modify mode the charge arrives asynchronously, and loadChargeForModify calls
			// bindChargeToViews itself once it is loaded.
			if (showType == SHOW_TYPE_MODIFY) {
				modifyMode = true;
				loadChargeForModify(chargeId);
			} else {
				// A new charge gets a random UUID as its id, plus the current user and the book of
				// the current user's books type.
				charge = new UserCharge(UUID.randomUUID().toString());
				charge.setUserId(JZApp.getCurrentUser().getUserId());
				charge.setBooksId(JZApp.getCurrentUser().getBooksType().getBooksId());
				// -1 is the "no date extra" value: with a date extra only the day comes from the
				// intent and the time is taken now; otherwise both come from the current moment.
				long chargeDate = intent.getLongExtra(EXTRA_CHARGE_DATE, -1);
				if (chargeDate != -1) {
					charge.setDate(new Date(chargeDate));
					charge.setDetailTime(DateUtil.formatDate(new Date(), "HH:mm"));
				} else {
					Date date = new Date();
					charge.setDate(date);
					charge.setDetailTime(DateUtil.formatDate(date, "HH:mm"));
				}
				// With an account extra the views bind immediately; otherwise binding waits until
				// initFundAccountFlag's check finishes.
				FundAccount fundAccount = intent.getParcelableExtra(EXTRA_FUND);
				if (fundAccount != null) {
					fundPreselected = true;
					charge.setFundAccount(fundAccount);
					bindChargeToViews();
				} else {
					initFundAccountFlag();
				}
			}
		} else {
			charge = savedInstanceState.getParcelable("mCharge");
			modifyMode = savedInstanceState.getBoolean("isModifyCharge");
			showType = savedInstanceState.getInt("mCurrentShowType");
			// Member charges are stored separately as a Parcelable[]; they are copied element by
			// element into a MemberCharge[] because the array returned cannot simply be cast to
			// that type.
			Parcelable[] memberChargesExtra = savedInstanceState.getParcelableArray("mCharge.memberCharges");
			if (memberChargesExtra != null) {
				MemberCharge[] memberCharges = new MemberCharge[memberChargesExtra.length];
				System.arraycopy(memberChargesExtra, 0, memberCharges, 0, memberChargesExtra.length);
				charge.setMemberCharges(new ArrayList<MemberCharge>(Arrays.asList(memberCharges)));
			}
			bindChargeToViews();
		}
		showLoginTip();
		subscribeEvents();
	}

	/**
	 * For a shared book in modify mode, book switching is disabled without loading anything.
	 * Otherwise the user's books are listed: with more than one book, the charge's book (in modify
	 * mode) or the current user's book is found, named in the header and selected in the adapter;
	 * with one book or none, the selector is disabled.
	 */
	private void loadAccountBooks() {
		boolean shareBook = JZApp.getCurrentUser().getUserExtra().isShareBook();
		if (modifyMode && shareBook) {
			findViewById(R.id.books_type).setClickable(false);
			findViewById(R.id.show_book_type).setVisibility(View.GONE);
		}else{
			addDisposable(DaoProvider.getInstance().getBooksTypeDao()
					.listBooks(this, JZApp.getCurrentUser().getUserId())
					.compose(JZApp.<List<AccountBook>>workerSThreadChange())
					.subscribe(new Consumer<List<AccountBook>>() {
						@Override
						public void accept(List<AccountBook> books) throws Exception {
							if(books != null && books.size() > 1){
								int index = -1;
								String cid = null;
								 do{

									 // Prefers the book stored on the edited charge; when that id
									 // is null, for new charges, or after a failed pass, the
									 // current user's book id is used.
									 if (modifyMode && charge.getBooksId() != null) {
										 // 此处时修改 不是共享账本
										 cid = charge.getBooksId();
									 } else {
										 cid = JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId();
									 }
									 TextView booksNameText = ViewUtils.get(rootView, R.id.books_type);
									 for(int i = 0;i < books.size();i++){
										 if(cid.equals(books.get(i).getBooksId())) {
											 booksNameText.setText(books.get(i).getName());
											 index = i;
											 break;
										 }
									 }
									// 自己的账户中没有此账本
									if(index == -1){
										// Clearing the charge's book id makes the next pass of the
										// loop in modify mode fall back to the current user's
										// book.
										charge.setBooksId(null);
									}
								}while(index == -1);
								booksAdapter.setBooks(books,index);
							}else{
								// 禁用账本选择
								findViewById(R.id.books_type).setClickable(false);
								findViewById(R.id.show_book_type).setVisibility(View.GONE);
							}
						}
					}));
		}

	}

	/**
	 * Listens to the app event bus for the activity's lifetime, since the subscription is added as
	 * a disposable, and routes each event type to its handler on the calling thread.
	 */
	private void subscribeEvents() {
		addDisposable(JZApp.getEBus()
				.toObservable()
				.subscribe(new Consumer<Object>() {
					@Override
					public void accept(Object event) {
						if (event instanceof BillTypeSelectEvent) {
							onBillTypeSelected((BillTypeSelectEvent) event);
						} else if (event instanceof CreditRefundEvent) {// 选择账户事件
							onFundAccountEvent((CreditRefundEvent) event);
						} else if (event instanceof UserBillTypeEvent) {// 用户账单更新事件
							onUserBillTypeEvent((UserBillTypeEvent) event);
						} else if (event instanceof AccountBookChangeEvent) {// 账本更新事件
							onChargeRefresh((AccountBookChangeEvent) event);
						} else if (event instanceof ChargeTypeEditEvent) {
							toggleEditMode((ChargeTypeEditEvent) event);
						} else if (event instanceof MemberChangeEvent) {
							if(charge == null){
								return ;
							}
							MemberChangeEvent subEvent = (MemberChangeEvent) event;
							// Operation 0 adds the member from the event: a multi-member dialog
							// appends it with a zero amount, while a single-member dialog replaces
							// the current selection. loadMembers then refreshes the dialog for any
							// operation.
							if(subEvent.operation == 0){
								if(memberDialog.getType().equals("TYPE_MULTI_MEMBER")){
									charge.getMemberCharges().add(new MemberCharge(null, subEvent.member, 0d));
								}else{
									charge.getMemberCharges().clear();
									charge.getMemberCharges().add(new MemberCharge(null, subEvent.member, 0d));
								}
							}
							loadMembers();
						}else if (event instanceof BookSwitchEvent) {// 账本切换事件
							onBooksChanged((BookSwitchEvent) event);
						}else if (event instanceof EventBusMessage) {// 账单模板切换事件
							onFundBillTypeEvent((EventBusMessage) event);
						}
					}
				}));
	}

	/**
	 * Stores the day with its time of day truncated, and keeps hour and minute separately as a
	 * zero-padded "HH:mm" string; for example, hour 9 and minute 5 give "09:05".
	 */
	@Override
	public void onDateSelected(Date date, int hour, int minute) {
		// select date from {@link CalendarDialog}
		if (charge == null) {
			return;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		DateUtil.truncateToDay(calendar);
		charge.setDate(calendar.getTime());
		String chargeTime = ((hour < 10 ? "0" + hour : hour + "") + ":"
						+ (minute < 10 ? "0" + minute : minute + ""));
		charge.setDetailTime(chargeTime);
		refreshChargeDisplay();
	}

	/**
	 * Runs only for unregistered users. When checkFundAccounts reports true, a long Snackbar
	 * offers a login action that starts LoginsActivity.
	 */
	private void showLoginTip() {
		boolean isRegister = JZApp.getCurrentUser().isUserRegistered();
		if (isRegister) {
			return;
		}
		DaoProvider.getInstance().getDataSync()
				.checkFundAccounts(this, JZApp.getCurrentUserId())
				.compose(JZApp.<Boolean>workerSThreadChange())
				.subscribe(new Consumer<Boolean>() {
					@Override
					public void accept(Boolean unregister) throws Exception {
						if (unregister) {
							Snackbar.make(rootView, "未登录数据会无法保存到账号哦", Snackbar.LENGTH_LONG).setAction("登录", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = LoginsActivity.getStartIntent(AddRecordActivity.this, null, 0);
									startActivity(intent);
								}
							}).show();
						}
					}
				});
	}

	/**
	 * Member charges are written as a separate parcelable array under "mCharge.memberCharges"
	 * (null when there is no charge or no list), and onCreate reads them back into the restored
	 * charge.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("mCharge", charge);
		outState.putBoolean("isModifyCharge", modifyMode);
		outState.putInt("mCurrentShowType", showType);
		Collection<MemberCharge> memberCharges = charge == null ? null
				: charge.getMemberCharges();
		if (memberCharges != null) {
			outState.putParcelableArray(
					"mCharge.memberCharges",
					memberCharges.toArray(new MemberCharge[memberCharges
							.size()]));
		} else {
			outState.putParcelableArray("mCharge.memberCharges", null);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * 修改模式 根据chargeId 数据库查找修改项
	 *
	 * @param chargeId
	 */
	@SuppressWarnings("unchecked")
	private void loadChargeForModify(String chargeId) {
		// Loads the charge by id. A type 6 charge owned by another user throws inside the
		// consumer, which sends it to the error consumer, where it is logged and the activity
		// finishes. A missing charge only shows a toast and leaves `charge` null.
		addDisposable(DaoProvider
				.getInstance()
				.getDataSync()
				.getChargeById(this, chargeId)
				.compose(JZApp.<Result<UserCharge>> workerSThreadChange())
				.subscribe(new Consumer<Result<UserCharge>>() {
					@Override
					public void accept(Result<UserCharge> result)
							throws Exception {
						if (result.isPresent()) {
							UserCharge charge = result.get();
							if (charge.getType() == 6
									&& !charge.getUserId().equals(
											JZApp.getCurrentUser().getUserId())) {
								throw new RuntimeException(
										"Modify other people charge!!!");
							}
							AddRecordActivity.this.charge = charge;
							bindChargeToViews();
						} else {
							showToast("读取失败！");
						}
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable err) throws Exception {
						logger.error("initModify failed!", err);
						finish();
					}
				}));

	}

	/**
	 * 初始化账户类型
	 */
	@SuppressWarnings("unchecked")
	private void initFundAccountFlag() {
		// Passes the checkFundAccounts result to the fund account dialog as its auto-select flag,
		// then binds the new charge to the views.
		DaoProvider.getInstance()
				.getDataSync()
				.checkFundAccounts(this, JZApp.getCurrentUser().getUserId())
				.compose(JZApp.<Boolean> workerSThreadChange())
				.subscribe(new Consumer<Boolean>() {
					@Override
					public void accept(Boolean created) throws Exception {
						updateFundAccountDialog(created);
						bindChargeToViews();
					}
				});
	}

	/**
	 * Creates the fund account dialog lazily with check marks shown, the same way
	 * updateFundAccountList and showFundAccountDialog do, so whichever runs first creates the
	 * instance the others reuse.
	 */
	private void updateFundAccountDialog(boolean autoSelect) {
		if (fundAccountDialog == null) {
			fundAccountDialog = new FundAccountDialog(this, this);
			fundAccountDialog.setShowCheck(true);
		}
		fundAccountDialog.setAutoSelect(autoSelect);
	}

	/**
	 * A null charge, for example a restored state that held none, finishes the screen. Only a
	 * non-zero amount is written into the input, so a new charge keeps the input's own initial
	 * text.
	 */
	private void bindChargeToViews() {
		if (charge == null) {
			finish();
			return;
		}
		// money
		NumInputView input = ViewUtils.get(rootView, R.id.account_money);
		if (charge.getMoney() != 0d) {
			input.setText(MoneyUtils.formatMoney((charge.getMoney())));
			input.setClearTextOnNextChange();
			input.moveCursorToEnd();
		}
		// memo
		EditText memo = ViewUtils.get(rootView, R.id.account_memo);
		memo.setText(charge.getMemo());
		// The header always shows the current user's book name first; loadAccountBooks may replace
		// it with the edited charge's book once the list arrives.
		TextView booksNameText = ViewUtils.get(rootView, R.id.books_type);
		String booksName = JZApp.getCurrentUser().getUserExtra()
				.getAccountBook().getName();
		booksNameText.setText(booksName);
		boolean shareBook = JZApp.getCurrentUser().getUserExtra().isShareBook();
		if (modifyMode && shareBook) {
			ViewUtils.get(rootView, R.id.layout_books_select)
					.setClickable(false);
			ViewUtils.get(rootView, R.id.show_book_type).setVisibility(
					View.GONE);
		}
		updateChargeData();
		refreshChargeDisplay();
	}


	/**
	 * Picks the income/expense tab from the charge's category: 1 (expense) when there is no bill
	 * id or its UserBillType is missing, otherwise that type's kind. It then reloads the
	 * categories, fund accounts, members and books for it.
	 */
	private void updateChargeData() {
		if (charge == null) {
			logger.error("update data with null Charge!");
			return;
		}
		String billId = charge.getBillId();
		int type = 1;
		if (billId != null) {
			UserBillType billType = charge.getUserBillType();
			if (billType == null) {
				logger.error("updateData get null userBillType value!");
			} else {
				type = charge.getUserBillType().getType();
			}
		}
		switchRecordType(type);
		loadFundAccountList();
		loadMembers();
		loadAccountBooks();
	}

	/**
	 * Wires every view once per creation. It connects the number keyboard to the amount and
	 * equation views, ties the category grid's scrolling to the bottom sheet, and detects the
	 * system soft keyboard from layout height changes.
	 */
	@SuppressWarnings("unchecked")
	@SuppressLint("ClickableViewAccessibility")
	private void initViews() {
		rootView = findViewById(R.id.rootView);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		setTitle(null);
		booksAdapter = new BooksTypeAdapter(this);
		ViewUtils.get(rootView, R.id.account_type_layout).setOnClickListener(this);
		ViewUtils.get(rootView, R.id.account_camera_layout).setOnClickListener(this);
		ViewUtils.get(rootView, R.id.account_date_layout).setOnClickListener(this);
		ViewUtils.get(rootView, R.id.account_member_layout).setOnClickListener(this);
		ViewUtils.get(rootView, R.id.account_edit_finish).setOnClickListener(this);
		ViewUtils.get(rootView, R.id.recordType_in).setOnClickListener(this);
		ViewUtils.get(rootView, R.id.recordType_out).setOnClickListener(this);
		ViewUtils.get(rootView, R.id.layout_books_select).setOnClickListener(this);

		// charge types
		final RecyclerView chargeTypes = ViewUtils.get(rootView, R.id.charge_types);
		final View bottomSheetView = ViewUtils.get(rootView, R.id.bottom_sheet);

		chargeTypes.setLayoutManager(new GridLayoutManager(this, CHARGE_TYPE_SPAN_COUNT));
		// Posted so both heights are measured; the grid's bottom padding becomes the smaller of
		// its own height and the sheet's height, and toggleEditMode later saves and restores this
		// value.
		chargeTypes.post(new Runnable() {
			@Override
			public void run() {
				chargeTypes.setPadding(chargeTypes.getPaddingLeft(), chargeTypes.getPaddingTop(), chargeTypes
						.getPaddingRight(), Math.min(chargeTypes.getHeight(), bottomSheetView.getHeight()));
			}
		});
		chargeTypes.setHasFixedSize(true);
		chargeTypeAdapter = new CategoryAdapter(chargeTypes);
		chargeTypes.setAdapter(chargeTypeAdapter);
		// 列表滑到边界时切换底部面板的展开状态
		chargeTypes.setOnTouchListener(new View.OnTouchListener() {
			float lastY;
			boolean handled = false;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the first MOVE of each gesture acts, and never in edit mode; DOWN/UP/CANCEL
				// reset the flag. If the grid cannot scroll in the drag direction (or at all) the
				// sheet toggles, otherwise it collapses. Returning false lets the grid still
				// scroll.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						handled = false;
						break;
					case MotionEvent.ACTION_MOVE:
						if (!handled && chargeTypeAdapter.getMode() != 1) {
							boolean movingDown = event.getY() - lastY > 0f;
							lastY = event.getY();
							boolean canScrollDown = ViewCompat.canScrollVertically(v, 1);
							boolean canScrollUp = ViewCompat.canScrollVertically(v, -1);
							if (!canScrollUp && !canScrollDown || movingDown && !canScrollDown
									|| !movingDown && !canScrollUp) {
								toggleBottomSheet();
							} else {
								bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
							}
							handled = true;
							return false;
						}
						break;
					default:
						return false;
				}
				return false;
			}
		});

		final EditText memoText = ViewUtils.get(rootView,
				R.id.account_memo);
		final NumInputView moneyInput = ViewUtils.get(rootView
				, R.id.account_money);
		final NumEquationView equationView = ViewUtils.get(rootView,
				R.id.money_equation);

		final NumKeyboardView keyboardView = ViewUtils.get(rootView,
				R.id.numKeyboard);

		// Save closes the screen after saving, and save-and-next keeps it open for another record;
		// both refuse to act in edit mode or while an image is saving.
		keyboardView.setInputView(moneyInput, equationView);
		moneyInput.moveCursorToEnd();
		keyboardView.setKeyboardListener(new NumKeyboardView.KeyboardListener() {
			@Override
			public void onSave() {
				onKeyboardConfirm();
			}

			@Override
			public void onSaveAndNext() {
				onKeyboardDone();
			}
		});

		bottomSheet = BottomSheetBehavior.from(ViewUtils.get(rootView, R.id.bottom_sheet));
		bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);

		// Focusing the memo hides the number keyboard. When the memo loses focus, the amount
		// input's selection is captured and re-applied in a posted runnable, after the focus
		// change has finished.
		memoText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					keyboardView.setVisibility(View.GONE);
					AnalyticsUtils.onEvent(JZApp.getAppContext(),
							"addRecord_memo",
							"记一笔-备注");
				} else {
					final int start = moneyInput.getSelectionStart();
					final int end = moneyInput.getSelectionEnd();
					moneyInput.post(new Runnable() {
						@Override
						public void run() {
							moneyInput.setSelection(start, end);
						}
					});
				}
			}
		});
		memoText.addTextChangedListener(new TextWatcher() {

			private final int maxLength = 500;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int
					count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int
					before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text beyond 500 characters is cut right after the change; for example, pasting
				// to a length of 520 removes the last 20 and shows a toast.
				if (s.length() > maxLength) {
					showToast("最多支持输入500个字哦...");
					s.delete(maxLength, s.length());
				}
			}
		});
		memoText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int aid, KeyEvent
					event) {
				logger.debug("onEditorAction->aid=%d", aid);
				// The IME done action moves focus back to the amount, has the keyboard calculate
				// the entered equation, and then runs the normal save path.
				if (aid == EditorInfo.IME_ACTION_DONE) {
					moneyInput.requestFocus();
					keyboardView.calculate();
					saveCharge();
					return true;
				}
				return false;
			}
		});

		// When the amount gains focus, the system keyboard is hidden in favour of the number
		// keyboard, and the sheet expands.
		moneyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					MoneyUtils.hideKeyboard(v);
					ViewUtils.get(rootView, R.id.numKeyboard).setVisibility(View.VISIBLE);
					bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
				}
			}
		});
		// A tap also leaves category edit mode, restoring the normal grid layout through
		// toggleEditMode.
		moneyInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
					showNumKeyboard();
				}
				if (chargeTypeAdapter.getMode() == 1) {
					chargeTypeAdapter.setMode(0);
					toggleEditMode(null);
				}
				MoneyUtils.hideKeyboard(rootView);
			}
		});


		// The sheet cannot be hidden. Any new state other than settling or expanded is forced to
		// collapsed, with the soft keyboard hidden and the number keyboard visible. lastState
		// keeps a repeated state from being handled twice.
		bottomSheet.setHideable(false);
		bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

			private int lastState;

			@Override
			public void onStateChanged(@NonNull View bottomSheet, int newState) {
				if (newState != lastState) {
					if (newState != BottomSheetBehavior.STATE_SETTLING && newState != BottomSheetBehavior.STATE_EXPANDED) {
						MoneyUtils.hideKeyboard(rootView);
						AddRecordActivity.this.bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
						ViewUtils.get(rootView, R.id.numKeyboard).setVisibility(View.VISIBLE);
					}
					lastState = newState;
				}
				if (newState == BottomSheetBehavior.STATE_EXPANDED) {
					bottomSheet.requestLayout();
				}
			}

			@Override
			public void onSlide(@NonNull View bottomSheet, float slideOffset) {
			}
		});

		// heightDiff is the window height minus the content root's height. A change of more than a
		// quarter of the window height between layouts counts as the soft keyboard moving: with a
		// 1920 px window, a diff going from 100 to 900 (a change of 800, over 480) hides the
		// number keyboard, and the reverse shows it.
		final View rootViewRef = rootView.getRootView();
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			int lastHeight = 0;

			@Override
			public void onGlobalLayout() {
				int heightDiff = rootViewRef.getHeight() -
						rootView.getHeight();
				if (Math.abs(heightDiff - lastHeight) > rootViewRef.getHeight() / 4) {
					if (heightDiff < lastHeight) {
						showNumKeyboard();
					} else {
						hideNumKeyboard();
					}
				}
				lastHeight = heightDiff;
			}
		};
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

	}

	/**
	 * Expands and shows the number keyboard when the sheet is not expanded, otherwise collapses
	 * it.
	 */
	private void toggleBottomSheet() {
		if (bottomSheet.getState() ==
				BottomSheetBehavior.STATE_EXPANDED) {
			bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
		} else {
			ViewUtils.get(rootView, R.id.numKeyboard).setVisibility(View.VISIBLE);
			bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
		}

	}

	/**
	 * Edit type 1 focuses the plain amount input; any other edit type focuses the equation view.
	 */
	private void showNumKeyboard() {
		bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
		NumKeyboardView keyboardView = ViewUtils.get(rootView, R.id
				.numKeyboard);
		keyboardView.setVisibility(View.VISIBLE);
		if (keyboardView.getEditType() == 1) {
			ViewUtils.get(rootView, R.id.account_money).requestFocus();
		} else {
			ViewUtils.get(rootView, R.id.money_equation).requestFocus();
		}
	}

	private void hideNumKeyboard() {
		NumKeyboardView keyboardView = ViewUtils.get(rootView, R.id
				.numKeyboard);
		keyboardView.setVisibility(View.GONE);
	}

	/**
	 * In edit mode the first press only leaves edit mode. While an image is saving it only shows a
	 * toast. Otherwise it saves through saveCharge, which may stop at the auto-config offer.
	 */
	private void onKeyboardConfirm() {
		if (chargeTypeAdapter.getMode() == 1) {
			chargeTypeAdapter.setMode(0);
			return;
		}
		if (imageSaving) {
			showToast("图片保存中，请稍后...");
			return;
		}
		AnalyticsUtils.onEvent(this, "addRecord_save", "记一笔-保存");
		saveCharge();
	}

	/**
	 * Validates and persists directly in add mode, skipping the auto-config check, so the screen
	 * stays open and the form is reset for another record.
	 */
	private void onKeyboardDone() {
		if (chargeTypeAdapter.getMode() == 1) {
			chargeTypeAdapter.setMode(0);
			return;
		}
		if (imageSaving) {
			showToast("图片保存中，请稍后...");
			return;
		}

		if (validateCharge()) persistCharge(true);
	}

	/**
	 * Shows the account name unless there is no account or its operation type is 2. The date is
	 * "MM - dd" within the current year (March 5 gives "03 - 05"), and otherwise includes the year
	 * with unpadded month and day.
	 */
	private void refreshChargeDisplay() {
		if (charge == null) {
			return;
		}
		TextView accountType = ViewUtils.get(rootView, R.id.account_type);
		String typeString = charge.getFundAccount() != null && charge.getFundAccount().getOperationType() != 2 ? charge.getFundAccount().getAccountName() : "选择账户";
		accountType.setText(typeString);
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		calendar.setTime(charge.getDate());
		TextView dateText = ViewUtils.get(rootView, R.id.account_date);
		SimpleDateFormat dateFormat = calendar.get(Calendar.YEAR) ==
				year ?
				new SimpleDateFormat("MM - dd", Locale.CHINA) :
				new SimpleDateFormat("yyyy-M-d", Locale.CHINA);
		dateText.setText(dateFormat.format(calendar.getTime()));
		TextView memberText = ViewUtils.get(rootView, R.id.account_member);
		String member = "我";
		// Outside shared books the label is a single member's name or a count, e.g. three members
		// give "3人"; shared books and empty lists keep "我".
		if(!JZApp.getCurrentUser().getUserExtra().isShareBook()){
			memberText.setVisibility(View.VISIBLE);
			Collection<MemberCharge> charges = charge.getMemberCharges();
			if(charges != null && charges.size() != 0){
				member = charges.size() == 1 ? charges.iterator().next().getMember().getName() : charges.size() + "人";
			}
		}
		memberText.setText(member);

		// The camera label is drawn in the primary text color once the charge has an image URL,
		// otherwise in the secondary one.
		TextView imageIndicator = ViewUtils.get(rootView,
				R.id.account_camera);
		imageIndicator.setTextColor(MoneyUtils.getColor(this, charge.getImgUrl
						() == null ? R.color.skin_color_text_second : R.color
						.skin_color_text_primary
				));

	}

	/**
	 * Cancels any running animator first so two animations never drive the same container at once.
	 */
	private void showChargeTypeAmount(int fromColor, int toColor) {
		View container = ViewUtils.get(rootView, R.id.charge_type_money);
		if (amountAnimator != null) {
			amountAnimator.cancel();
		}
		amountAnimator = new ChargeAmountAnimator(container, fromColor,
				toColor).start();
	}


	/**
	 * Every path that closes this screen, including save and error paths, uses the hold/bottom-out
	 * transition.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.hold, R.anim.bottom_out);
	}

	/**
	 * Replaces the charge's members with zero-amount entries; validateCharge later splits the
	 * amount among them. An empty set gives an empty list, which validation rejects.
	 */
	@Override
	public void onMembersSelected(Set<Member> members) {
		// select members from {@link MemberSelectDialog}
		if (charge == null) {
			return;
		}
		List<MemberCharge> memberCharges = new ArrayList<>(members.size());
		for (Member member : members) {
			memberCharges.add(new MemberCharge(null, member, 0));
		}
		charge.setMemberCharges(memberCharges);
		refreshChargeDisplay();
	}

	/**
	 * In edit mode, Back performs a click on the manage button, which toggles the mode back.
	 * Otherwise the last save-and-next record becomes the result, and widget launches close all
	 * activities.
	 */
	@Override
	public void onBackPressed() {

		// if in edit mode ,exit the mode
		if (chargeTypeAdapter.getMode() == 1) {
			ViewUtils.get(rootView, R.id.account_edit_finish).performClick();
			return;
		}

		if (lastSavedCharge != null) {
			Intent data = new Intent();
			data.putExtra("RESULT_ADD_RECORD", lastSavedCharge);
			setResult(RESULT_OK, data);
		}

		if (fromWidget) finishAll();
		super.onBackPressed();
	}

	@Override
	public void onAccountSelected(FundAccount account) {
		// select account from {@link FundAccountDialog}
		if (charge == null) {
			return;
		}
		TextView accountText = ViewUtils.get(rootView, R.id.account_type);
		// A null account clears the charge's account. If the dialog's selection is not index 0,
		// the selection is reset to 0, and the dialog reports that account back here.
		if (account == null) {
			charge.setFundAccount(null);
			if (fundAccountDialog != null && fundAccountDialog.getSelectedIndex() != 0){
				fundAccountDialog.selectPosition(0);
				return;
			}
			accountText.setText("选择账户");
		} else {
			accountText.setText(account.getAccountName());
			charge.setFundAccount(account);
		}
	}

	/**
	 * 加载资金账户列表
	 */
	@SuppressWarnings("unchecked")
	private void loadFundAccountList() {
		// Reloads the user's fund accounts into the dialog; a failure only shows a toast, so the
		// dialog keeps its previous list.
		addDisposable(DaoProvider.getInstance()
				.getFundAccountDao()
				.getFundAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId())
				.compose(JZApp.<List<FundAccount>> workerSThreadChange())
				.subscribe(new Consumer<List<FundAccount>>() {
					@Override
					public void accept(List<FundAccount> fundAccounts)
							throws Exception {
						updateFundAccountList(fundAccounts);
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						showToast("读取资金账户失败");
					}
				}));
	}

	/**
	 * Keeps members whose state is 1; in modify mode, members already on the charge are kept even
	 * when their state differs, so an edited record still lists its own members. The filtered list
	 * then goes to applyMembers.
	 */
	private void loadMembers() {
		if (charge == null) {
			return;
		}
		addDisposable(DaoProvider.getInstance().getSequencer()
				.getMembers(this, JZApp.getCurrentUser().getUserId())
				.map((new Function<List<Member>, List<Member>>() {
					@Override
					public List<Member> apply(List<Member> members)
							throws Exception {
						Collection<MemberCharge> charges = charge
								.getMemberCharges();
						Set<Member> chargeMembers = null;

						if (charges != null) {
							chargeMembers = new HashSet<>(charges.size());
							for (MemberCharge memberCharge : charges) {
								chargeMembers.add(memberCharge.getMember());
							}
						}
						List<Member> valid = new ArrayList<Member>(
								members.size());
						for (Member member : members) {
							if (member.getState() == 1
									|| (modifyMode
											&& chargeMembers != null && chargeMembers
											.contains(member))) {
								valid.add(member);
							}
						}
						return valid;
					}
				}))
				.compose(JZApp.<List<Member>> workerSThreadChange())
				.subscribe(new Consumer<List<Member>>() {
					@Override
					public void accept(List<Member> members) throws Exception {
						applyMembers(members);
					}
				}));
	}

	/**
	 * Builds the member dialog lazily and marks the charge's current members, skipping entries
	 * with no member. When the charge has no member list, the dialog's previous checks are left
	 * unchanged.
	 */
	private void applyMembers(List<Member> members) {
		if (charge == null) {
			return;
		}
		if (memberDialog == null) {
			memberDialog = createMemberDialog();
		}
		Collection<MemberCharge> memberCharges = charge.getMemberCharges();
		Set<Member> checkedMembers;
		if (memberCharges != null) {
			checkedMembers = new HashSet<>(memberCharges.size());
			for (MemberCharge memberCharge : memberCharges) {
				if (memberCharge.getMember() != null) {
					checkedMembers.add(memberCharge.getMember());
				}
			}
			memberDialog.setCheckedMembers(checkedMembers);
		}
		memberDialog.setMembers(members);
	}

	private void updateFundAccountList(List<FundAccount> accounts) {
		if (charge == null) {
			return;
		}
		if (fundAccountDialog == null) {
			fundAccountDialog = new FundAccountDialog(this, this);
			fundAccountDialog.setShowCheck(true);
		}
		FundAccount selected = charge.getFundAccount();
		if (selected != null && selected.getOperationType() == 2) {
			fundAccountDialog.setAccounts(accounts, (FundAccount) null);
		}else{
			fundAccountDialog.setAccounts(accounts, selected);
		}
		fundAccountDialog.setAccounts(accounts, selected);
		// 参数为 false 时加载完账户后弹出账户选择框
		if(!(getIntent().getBooleanExtra(EXTRA_AUTO_CONFIG_HAS_FUND_ACCOUNT, true))){
			// The extra is removed before the dialog opens, so later reloads of the list, such as
			// after events or on return, do not reopen it.
			getIntent().removeExtra(EXTRA_AUTO_CONFIG_HAS_FUND_ACCOUNT);
			showFundAccountDialog();
		}
	}

	/**
	 * Handles the screen's controls and the picture dialog's buttons. Layout, tab, account, date
	 * and camera clicks expand the sheet first; the tabs map expense to 1 and income to 0.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layout_books_select: {
				// The popup is built on first use; it only drops down when the adapter holds more
				// than one book, and the arrow rotates 180° until onDismiss turns it back.
				initBooksPopup();
				if (!booksPopup.isShowing()) {
					AnalyticsUtils.onEvent(this,
							"addRecord_changeBooks",
							"记一笔-切换账本");
					if(booksAdapter.getItemCount() > 1){
						booksPopup.showAsDropDown(v, 0, MoneyUtils.dp2px
								(getContext(), -10f));
						ViewUtils.get(rootView, R.id.show_book_type)
								.animate().rotation(180).start();
					}
					if (chargeTypeAdapter.getMode() == 1) {
						chargeTypeAdapter.setMode(0);
						toggleEditMode(null);
					}
				}
			}
			return;
			case R.id.account_edit_finish:
				// Flips the category adapter between mode 0 and edit mode 1, then toggleEditMode
				// updates the sheet, label and padding to match.
				if (chargeTypeAdapter.getMode() == 0) {
					chargeTypeAdapter.setMode(1);
				} else {
					chargeTypeAdapter.setMode(0);
				}
				AnalyticsUtils.onEvent(this,
						"addRecord_manage",
						"记一笔-管理");
				toggleEditMode(null);
				return;
			case R.id.recordType_out: {
				AnalyticsUtils.onEvent(this, "addRecord_type_out", "记一笔-支出");
				bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
				switchRecordType(1);
			}
			return;
			case R.id.recordType_in: {
				AnalyticsUtils.onEvent(this, "addRecord_type_in", "记一笔-收入");
				bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
				switchRecordType(0);
			}
			return;
			case R.id.account_type_layout:
				AnalyticsUtils.onEvent(this, "addRecord_fund", "记一笔-资金");
				bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
				showFundAccountDialog();
				break;
			case R.id.account_date_layout:
				AnalyticsUtils.onEvent(this, "addRecord_calendar", "记一笔-日历");
				bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
				showCalendarDialog();
				break;
			case R.id.account_member_layout:
				// Member choice is blocked when the current user's books type is a shared book.
				if(JZApp.getCurrentUser().getBooksType().isShareBook()){
					showToast("共享账本不能选择成员");
					return ;
					}
				AnalyticsUtils.onEvent(this, "addRecord_member", "记一笔-成员");
				showMemberDialog();
				break;
			case R.id.account_camera_layout:
				if (charge == null) {
					return;
				}
				AnalyticsUtils.onEvent(this, "addRecord_photo", "记一笔-相机");
				bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
				// Without an image the picture dialog opens; with one, AccountBigImageActivity
				// shows it, and its result may clear or replace the image in onActivityResult.
				if (TextUtils.isEmpty(charge.getImgUrl())) {
					showPictureDialog();
				} else {
					startActivityForResult(AccountBigImageActivity
							.newChargeIntent(this, charge.getChargeId(), charge
									.getImgUrl()), REQUEST_CHARGE_IMAGE);
				}
				break;
			case R.id.from_album:
				AnalyticsUtils.onEvent(this, "addRecord_album", "记一笔-相册");
				Intent intent = new Intent(this, ImagesSelectorActivity.class);
				// max number of images to be selected
				intent.putExtra("selector_max_image_number", 1);
				// min size of image which will be shown;
				// to filter tiny images (mainly icons)
				intent.putExtra("selector_min_image_size", 10000);
				// show camera or not
				intent.putExtra("selector_show_camera",
						false);
				// pass current selected images as the initial value
				intent.putStringArrayListExtra("selector_initial_selected_list", null);
				// start the selector
				startActivityForResult(intent, REQUEST_PICK_ALBUM_IMAGE);
				dismissPictureDialog();
				break;
			case R.id.take_picture:
				AnalyticsUtils.onEvent(this, "addRecord_camera", "记一笔-拍照");
				CameraUtils.takePhoto(this);
				dismissPictureDialog();
				break;
			case R.id.cancel:
				AnalyticsUtils.onEvent(this, "addRecord_photo_cancel", "记一笔-拍照取消");
				dismissPictureDialog();
				break;
			default:
				break;
		}
	}

	/**
	 * Creates the dialog on first use; otherwise its current type is applied again before it is
	 * shown.
	 */
	private void showMemberDialog() {
		if (memberDialog == null) {
			memberDialog = this.createMemberDialog();
		} else {
			memberDialog.setType(memberDialog.getType());
		}
		memberDialog.show();
	}

	/**
	 * New charges always get a single-member dialog; an edited charge with more than one member
	 * gets a multi-member one. This type also decides whether MemberChangeEvent adds or replaces a
	 * member.
	 */
	private MemberSelectDialog createMemberDialog() {
		String type = "TYPE_SINGLE_MEMBER";
		if (modifyMode) {
			type = charge.getMemberCharges().size() > 1 ?
					"TYPE_MULTI_MEMBER" :
					"TYPE_SINGLE_MEMBER";
		}
		return new MemberSelectDialog(this, this, type);
	}

	/**
	 * 初始化账本弹窗popwindow
	 */
	private void initBooksPopup(){
		// Built only once, so its size is fixed when it is created: 166 dp wide, 255 dp tall when
		// the adapter has more than 6 books, otherwise wrap-content. Later changes in book count
		// do not resize it.
		if(booksPopup != null){
			return ;
		}
		View content = LayoutInflater.from(this).inflate(R.layout.pop_books_type_select,null);
		RecyclerView rvBooks = (RecyclerView) content.findViewById(R.id.rv_account_books_list);
		rvBooks.setLayoutManager(new LinearLayoutManager(this));
		rvBooks.setAdapter(booksAdapter);
		if(booksAdapter.getItemCount() > 6){
			booksPopup = new PopupWindow(content, MoneyUtils.dp2px(getContext(), 166f),
					MoneyUtils.dp2px(getContext(), 255f), true);
		}else{
			booksPopup = new PopupWindow(content, MoneyUtils.dp2px(getContext(), 166f),
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
		}
		booksPopup.setTouchable(true);
		booksPopup.setOutsideTouchable(true);
		// The popup is focusable and outside-touchable with an empty drawable as its background,
		// so taps outside it dismiss it.
		booksPopup.setBackgroundDrawable(new BitmapDrawable((Bitmap) null));
		booksPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						ViewUtils.get(rootView, R.id.show_book_type)
								.animate().rotation(0).start();
					}
				}, 100);
			}
		});
	}

	/**
	 * Each return to the screen reloads the categories, accounts, members and books for the
	 * current charge.
	 */
	@Override
	public void refreshOnReturn(boolean isResume) {
		super.refreshOnReturn(isResume);
		if (charge == null) {
			return;
		}
		updateChargeData();
	}

	/**
	 * 保存收支
	 */
	private void saveCharge() {
		// Only a charge that passes validation reaches checkAutoConfig. The time-change analytics
		// event fires whenever the charge's time differs from the one recorded when the calendar
		// opened.
		if (validateCharge()) {
			checkAutoConfig();
		}
		if(!TextUtils.equals(charge.getDetailTime(),lastDetailTime)){
			AnalyticsUtils.onEvent(this,"add_record_time_select","记一笔日历-选时分");
		}
	}

	/**
	 * 检查自动周期记账配置
	 */
	private void checkAutoConfig(){
		// Shared books and categories not listed in the "SP_AUTOCONFIG_KEY" string set save
		// directly. A category whose name is listed first counts identical existing charges.
		if (charge.getUserBillType() == null) {
			return ;
		}
		if(JZApp.getCurrentUser().getUserExtra().isShareBook()){
			persistCharge(false);
		}else{
			Set<String> keys = SpUtils.getStringSet(this, "SP_AUTOCONFIG_KEY");
			if(keys != null && keys.contains(charge.getUserBillType().getName())){
				queryAutoConfigCount(keys);
			}else{
				persistCharge(false);
			}
		}
	}

	/**
	 * 对于SP中记录的数据(keys中)处理逻辑
	 * 检查是否完全一样的一笔数据
	 * @param keys
	 */
	@SuppressWarnings("unchecked")
	private void queryAutoConfigCount(final Set<String> keys){
		// With two or more matching charges, the auto-config offer is shown instead of saving, and
		// the category name is removed from the stored set so the offer appears once per name.
		// Fewer matches, or a failed query, save normally.
		DaoProvider.getInstance()
				.getDataSync()
				.countSameCharges(this, charge)
				.compose(JZApp.<Integer> workerSThreadChange())
				.subscribe(new Consumer<Integer>() {
					@Override
					public void accept(Integer count) throws Exception {
						if (count >= 2) {
							showAutoConfigDialog();
							keys.remove(charge.getUserBillType().getName());
							SpUtils.putStringSet(getContext(),"SP_AUTOCONFIG_KEY",keys);
						}else{
							persistCharge(false);
						}
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						persistCharge(false);
						logger.error("query same flow failed..", throwable);
					}
				});

	}

	/**
	 * 完全一样的账单弹框显示
	 */
	private void showAutoConfigDialog(){
		// Closing the dialog saves the charge. "Next" joins the members' ids with commas, e.g.
		// "a,b" for two members, and opens AddAutoAccountActivity; that result is handled under
		// REQUEST_AUTO_CONFIG.
		final Dialog dialog = new Dialog(this, R.style.dialog2);
		dialog.setContentView(R.layout.dialog_open_auto_config);
		TextView title = (TextView) dialog.findViewById(R.id.tv_title);
		title.setText("是否将【" + charge.getUserBillType().getName() + "】添加为自动周期记账?");
		dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				persistCharge(false);
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<MemberCharge> list = (ArrayList<MemberCharge>) charge.getMemberCharges();
				StringBuilder sb = new StringBuilder();
				if(list != null && list.size() > 0){
					for(MemberCharge item : list){
						sb.append(item.getMember().getMemberId()).append(",");
					}
				}
				// substring drops the trailing comma appended after the last member id.
				Intent intent = AddAutoAccountActivity.createIntent(getContext(),charge,sb.substring(0,sb.length() - 1));
				startActivityForResult(intent , REQUEST_AUTO_CONFIG);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * saveCharge's result count must be positive to count as success. In normal mode the screen
	 * returns the charge as its result, schedules a delayed sync and finishes (or closes all
	 * activities for widget launches). In add mode it posts the event, resets the form, flashes a
	 * success dialog and syncs. Failures only show toasts.
	 */
	@SuppressWarnings("unchecked")
	private void persistCharge(final boolean addMode) {
		addDisposable(DaoProvider.getInstance()
				.getDataSync()
				.saveCharge(getApplicationContext(), charge, true)
				.compose(JZApp.<Integer>workerSThreadChange())
				.subscribe(new Consumer<Integer>() {
					@Override
					public void accept(Integer integer)
							throws Exception {
						if (integer > 0) {
							if (!addMode) {
								postChargeSavedEvent();
								Intent data = new Intent();
								data.putExtra(EXTRA_ADD_RECORD_RESULT, charge);
								setResult(RESULT_OK, data);
								JZApp.doDelaySync();
								if (fromWidget) {
									showToast("记账成功");
									BaseActivity.finishAll();
								} else {
									finish();
								}
							} else {
								// The saved event is posted before resetFormForNext gives the same
								// charge object a new id.
								postChargeSavedEvent();
								resetFormForNext();
								showSuccessDialog();
								JZApp.doDelaySync();
							}

						} else {
							showToast("保存失败");
						}

					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						showToast("保存失败");
						logger.error("保存失败", throwable);
					}
				}));

	}

	private void postChargeSavedEvent() {
		// Operation 1 marks an edit and 0 a new record, based on how the screen was launched
		// rather than on modifyMode.
		JZApp.getEBus().post(new AccountChangeEvent(charge, showType == SHOW_TYPE_MODIFY ? 1 : 0));
	}

	/**
	 * Keeps the account, category, date, members and book for the next record, but gives it a new
	 * id and clears the image, memo and time. validateCharge refills the null time with the
	 * current clock time.
	 */
	private void resetFormForNext() {
		lastSavedCharge = charge.clone();
		charge.setChargeId(UUID.randomUUID().toString());
		charge.setImgUrl(null);
		charge.setImgThumbUrl(null);
		charge.setMemo(null);
		charge.setDetailTime(null);
		NumKeyboardView keyboardView = ViewUtils.get(rootView, R.id.numKeyboard);
		keyboardView.clear();
		((EditText) ViewUtils.get(rootView, R.id.account_memo)).getText().clear();
		refreshChargeDisplay();
	}

	private void showSuccessDialog() {
		final Dialog dialog = new Dialog(this, R.style.dialog3);
		dialog.setContentView(R.layout.view_add_record_success_dialog);
		dialog.show();
		// The success dialog closes itself after 1000 ms.
		JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
			}
		}, 1000);
	}

	@Override
	protected boolean isTranslucentStatus() {
		return false;
	}

	@Override
	public boolean isFloatingModeEnabled() {
		return false;
	}

	/**
	 * The checks run in order and stop at the first failure: account (also opens the account
	 * dialog), category, members outside shared books, and a positive amount. Validation writes
	 * into the charge, so shared books lose their member list even if a later check fails.
	 */
	private boolean validateCharge() {
		if (charge == null) {
			return false;
		}
		if (charge.getFundAccount() == null) {
			showFundAccountDialog();
			showToast("请选择资金账户");
			return false;
		}

		if (charge.getBillId() == null) {
			showToast("请选择收支类型");
			return false;
		}

		AccountBook accountBook = JZApp.getCurrentUser().getUserExtra().getAccountBook();
		if (accountBook.isShareBook()) {
			charge.setMemberCharges(null);
		}else{
			if (charge.getMemberCharges() == null || charge.getMemberCharges().size() == 0) {
				showToast("请选择成员");
				return false;
			}
		}
		double money;
		try {
			NumInputView moneyInput = ViewUtils.get(rootView,
					R.id.account_money);
			// Parses the input's raw text: "12.5" gives 12.5, "0" gives the "invalid amount"
			// toast, a negative value gives its own toast, and text that is not a number throws
			// into the catch.
			money = Double.valueOf(moneyInput.getText().toString());
			if (!(money > 0)) {
				if (money == 0) {
					showToast("请输入有效金额");
				} else {
					showToast("金额不能为负数哦");
				}
				return false;
			}
			charge.setMoney(money);

		} catch (Exception e) {
			showToast("请输入有效金额");
			return false;
		}

		EditText memoText = ViewUtils.get(rootView, R.id
				.account_memo);
		charge.setMemo(memoText.getText().toString());
		if (charge.getUserId() == null) {
			charge.setUserId(JZApp.getCurrentUser().getUserId());
		}
		if (TextUtils.isEmpty(charge.getDetailTime())) {
			charge.setDetailTime(DateUtil.formatDate(new Date(), "HH:mm"));
		}
		// The book is always the current user's book. Shared books set type 6 with the book id as
		// type id; new private records get type 0 and no type id, while edits of private records
		// keep theirs.
		charge.setBooksId(accountBook.getBooksId());
		if (accountBook.isShareBook()) {
			charge.setType(6);
			charge.setTypeId(accountBook.getBooksId());
		}else{
			if(!modifyMode){
				charge.setType(0);
				charge.setTypeId(null);
			}

		}
		// Splits the total evenly among members; for example, 100 across 3 members gives each
		// about 33.33, with no rounding.
		if (!accountBook.isShareBook()) {
			// 将总金额分给所有成员
			double singleMoney = charge.getMoney()
					/ charge.getMemberCharges().size();
			for (MemberCharge memberCharge : charge
					.getMemberCharges()) {
				memberCharge.setUserCharge(charge);
				memberCharge.setMoney(singleMoney);
			}
		}
		if (!modifyMode) {
			charge.setClientAddDate(new Date());
		}
		return true;
	}

	/**
	 * Reuses the dialog instance shared with updateFundAccountList, creating it first if nothing
	 * else has.
	 */
	private void showFundAccountDialog() {
		if (fundAccountDialog == null) {
			fundAccountDialog = new FundAccountDialog(this, this);
			fundAccountDialog.setShowCheck(true);
		}
		fundAccountDialog.show();
	}

	/**
	 * Called from onDestroy so no dialog or popup stays attached to the destroyed activity's
	 * window.
	 */
	private void dismissDialogs() {
		if (fundAccountDialog != null && fundAccountDialog.isShowing()) {
			fundAccountDialog.dismiss();
		}
		if (calendarDialog != null && calendarDialog
				.isShowing()) {
			calendarDialog.dismiss();
		}
		if (pictureDialog != null && pictureDialog
				.isShowing()) {
			pictureDialog.dismiss();
		}

		if (booksPopup != null && booksPopup.isShowing()) {
			booksPopup.dismiss();
		}
	}

	/**
	 * The dialog type is fixed when the dialog is created: detail-time in modify mode, otherwise
	 * the stored "SP_SEL_CALENDAR_TYPE" value, defaulting to "TYPE_CALENDAR".
	 */
	private void showCalendarDialog() {
		if (charge == null) {
			return;
		}
		if (calendarDialog == null) {
			String type;
			if (modifyMode) {
				type = "TYPE_DETAIL_TIME";
			} else {
				type = SpUtils.getString(this, "SP_SEL_CALENDAR_TYPE");
				if (TextUtils.isEmpty(type)) {
					type = "TYPE_CALENDAR";
				}
			}
			calendarDialog = new CalendarDialog(this, this, type);
		}
		// 操作记一笔日历
		if (charge.getDate() != null && charge.getDetailTime() != null) {
			// The stored "HH:mm" is split on ':'; for example, "09:05" gives hour 9 and minute 5
			// for the dialog and records "09:05" as the time last shown.
			String[] timeParts = charge.getDetailTime().split(":");
			lastDetailTime = timeParts[0] + ":" + timeParts[1];
			calendarDialog.setDate(charge.getDate(), Integer.valueOf(timeParts[0]), Integer.valueOf(timeParts[1]));
		}else{
			// 未操作记一笔日历
			lastDetailTime = new SimpleDateFormat("HH:mm",Locale.getDefault()).format(new Date());
		}
		calendarDialog.show();
	}

	/**
	 * @param type 0 收入，1 支出
	 */
	private void switchRecordType(int type) {
		// Leaves edit mode first, then styles the tabs from the current skin: income uses the
		// right-side drawables and expense the left-side ones. Finally it reloads that kind's
		// categories.
		TextView inBtn = ViewUtils.get(rootView, R.id.recordType_in);
		TextView outBtn = ViewUtils.get(rootView, R.id.recordType_out);
		if (chargeTypeAdapter.getMode() == 1) {
			chargeTypeAdapter.setMode(0);
			toggleEditMode(null);
		}
		SkinResources skinResources = SkinManager.getInstance().getSkinResources();
		int selectColor = skinResources.getColor("skin_color_text_third");
		int normalColor = skinResources.getColor("skin_color_text_second");
		Drawable buttonNor = skinResources.getDrawable("skin_bg_title_tab_left_nor");
		Drawable buttonSel = skinResources.getDrawable("skin_bg_title_tab_left_sel");
		Drawable buttonNorRight = skinResources.getDrawable("skin_bg_title_tab_right_nor");
		Drawable buttonSelRight = skinResources.getDrawable("skin_bg_title_tab_right_sel");

		if (type == 0) {
			inBtn.setTextColor(selectColor);
			outBtn.setTextColor(normalColor);
			outBtn.setBackgroundDrawable(buttonNor);
			inBtn.setBackgroundDrawable(buttonSelRight);
		} else {
			inBtn.setTextColor(normalColor);
			outBtn.setTextColor(selectColor);
			outBtn.setBackgroundDrawable(buttonSel);
			inBtn.setBackgroundDrawable(buttonNorRight);
		}
		loadUserBillTypes(type);
	}

	@SuppressWarnings("unchecked")
	private void loadUserBillTypes(final int type) {
		ViewUtils.get(rootView, R.id.charge_loading).setVisibility(View.VISIBLE);
		User user = JZApp.getCurrentUser();
		String bookId = charge != null ? charge.getType() == 6 ? charge.getTypeId() : charge.getBooksId() :
				user.getUserExtra().getAccountBook()
						.getBooksId();
		addDisposable(DaoProvider.getInstance()
				.getScheduler()
				.getUserBillTypes(this,
						user.getUserId(),
						bookId,
						type)
				.compose(JZApp.<List<UserBillType>> workerSThreadChange())
				.subscribe(new Consumer<List<UserBillType>>() {
					@Override
					public void accept(final List<UserBillType> types) throws
							Exception {

						ViewUtils.get(rootView, R.id.charge_loading).setVisibility(View.GONE);
						ViewUtils.get(rootView, R.id.charge_types)
								.setVisibility(View.VISIBLE);
						// Applying the list is posted so it runs on a later pass of the UI loop,
						// after the grid has been made visible.
						rootView.post(new Runnable() {
							@Override
							public void run() {
								applyUserBillTypes(types, type);
							}
						});

					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws
							Exception {
						ViewUtils.get(rootView, R.id.charge_loading).setVisibility(View.GONE);
						showToast("读取类型失败！");
						logger.error("loadUserBill failed!", throwable);
					}
				}));
	}

	/**
	 * Re-selects the charge's category when it belongs to this kind and its operation type is not
	 * 2; if the adapter cannot select it, the header is still refreshed through
	 * onBillTypeSelected. Otherwise the first item becomes the charge's category.
	 */
	private void applyUserBillTypes(List<UserBillType> types, int billKind) {
		if (charge == null) {
			return;
		}
		chargeTypeAdapter.updateItems(types, false);
		chargeTypeAdapter.setBillKind(billKind);
		UserBillType billType = charge.getUserBillType();
		if (billType != null && (billType.getOperationType() != 2 && billType.getType() == billKind)) {
			if (!chargeTypeAdapter.selectBillType(billType)) {
				onBillTypeSelected(new BillTypeSelectEvent(billType));
			}
			if (modifyMode) {
				// A first visit's category hint selects the third category after this (posted by
				// updateItems); the edited charge keeps its own.
				final UserBillType ownType = billType;
				JZApp.getDefaultUIHandler().post(new Runnable() {
					@Override
					public void run() {
						chargeTypeAdapter.selectBillType(ownType);
					}
				});
			}
		} else {
			// The adapter's selection index is 0 only when it holds more than one item, while the
			// charge takes the first item whenever the list is not empty.
			chargeTypeAdapter.selectPosition(chargeTypeAdapter.getItemCount() > 1 ? 0 : -1);
			charge.setUserBillType(chargeTypeAdapter.getItems()
					.size() > 0 ?
					chargeTypeAdapter.getItems().get(0) :
					null);
		}
		// For new records without a preselected account, the chosen category may switch the fund
		// account to the one linked to it.
		if (!fundPreselected && !modifyMode) {
			syncFundAccountForBillType(chargeTypeAdapter.getSelectedType());
		}
		refreshChargeDisplay();
	}

	/**
	 * removeOnGlobalLayoutListener exists only from API 16, so older devices skip the removal.
	 */
	@Override
	protected void onDestroy() {
		if (layoutListener != null && Build.VERSION.SDK_INT >= Build
				.VERSION_CODES.JELLY_BEAN) {
			rootView.getViewTreeObserver().removeOnGlobalLayoutListener
					(layoutListener);
		}
		dismissDialogs();
		super.onDestroy();
	}

	/**
	 * The color animation runs only when the header is attached, laid out and shown. It starts
	 * from the adapter's selected color (card_1 when that is empty) and ends at the skin-adjusted
	 * category color; otherwise the background is set directly. A null category clears the name.
	 */
	private void onBillTypeSelected(BillTypeSelectEvent typeEvent) {
		UserBillType billType = typeEvent.getBillType();
		TextView typeNameText = ViewUtils.get(rootView, R.id.type_name);
		if (billType != null) {
			boolean shouldAnim = typeNameText
					.getWindowToken() != null && ViewCompat.isLaidOut(typeNameText)
					&& typeNameText.isShown();
			if (shouldAnim) {
				String hex = chargeTypeAdapter.getSelectedColor();
				int fromColor = TextUtils.isEmpty(hex) ? android.support.v4
						.content.ContextCompat.getColor(getApplicationContext(), R.color
						.card_1) : MoneyUtils.parseColor(hex);

				typeNameText.setText(billType.getName());
				showChargeTypeAmount(fromColor, resolveSkinColor(MoneyUtils
						.parseColor(billType.getColor())));
			} else {
				typeNameText.setText(billType.getName());
				ViewUtils.get(rootView, R.id.charge_type_money).setBackgroundColor(resolveSkinColor(MoneyUtils.parseColor(billType
						.getColor())));
			}
			// The number keyboard is brought back only outside edit mode, so editing categories
			// keeps the grid uncovered.
			boolean isNormal = chargeTypeAdapter.getMode() != 1;
			if (isNormal) {
				showNumKeyboard();
			}
		} else {
			typeNameText.setText("");
		}
		if (charge == null) {
			return;
		}
		charge.setUserBillType(billType);
		if (!fundPreselected && !modifyMode) {
			syncFundAccountForBillType(billType);
		}
		RecyclerView chargeTypes = ViewUtils.get(rootView, R.id
				.charge_types);
		LinearLayoutManager layoutManager = (LinearLayoutManager) chargeTypes
				.getLayoutManager();
		// Scrolls the grid so the adapter's selected position stays in view after a change.
		layoutManager.scrollToPosition(chargeTypeAdapter.getSelectedPosition
				());

	}

	/**
	 * Operation 0 assigns the event's account to the charge; every operation reloads the account
	 * list so the dialog reflects changes.
	 */
	private void onFundAccountEvent(CreditRefundEvent accountEvent) {
		if (charge == null) {
			return;
		}
		if (accountEvent.operation == 0) {
			charge.setFundAccount(accountEvent.fundAccount);
		}
		loadFundAccountList();
	}

	/**
	 * Events for the other income/expense kind are ignored. Operation 0 appends the single type
	 * and selects it; any other operation reloads the whole list.
	 */
	private void onUserBillTypeEvent(UserBillTypeEvent typeEvent) {
		UserBillType userBillType = typeEvent.billType;
		if (userBillType == null) {
			return;
		}
		if (userBillType.getType() != chargeTypeAdapter.getBillKind()) {
			return;
		}
		if (typeEvent.operation == 0) {
			List<UserBillType> userBillTypes = new
					ArrayList<UserBillType>(1);
			userBillTypes.add(typeEvent.billType);
			chargeTypeAdapter.updateItems(userBillTypes, true);
			chargeTypeAdapter.selectBillType(typeEvent.billType);
		} else {
			loadUserBillTypes(chargeTypeAdapter.getBillKind());
		}
	}

	/**
	 * Acts only on events whose changed flag is true, and then refreshes accounts, members and
	 * books, but not categories.
	 */
	private void onChargeRefresh(AccountBookChangeEvent bookEvent) {
		if (!bookEvent.changed) {
			return;
		}
		if (charge == null) {
			return;
		}
		loadFundAccountList();
		loadMembers();
		loadAccountBooks();
	}

	/**
	 * Acts only on operation 2. The charge's category is cleared after the asynchronous reload
	 * starts but before its posted apply runs, so applyUserBillTypes then picks that kind's
	 * default first item.
	 */
	private void onBooksChanged(BookSwitchEvent typeEvent) {
		// refresh Books
		AccountBook book = JZApp.getCurrentUser().getUserExtra().getAccountBook();
		if (typeEvent.operation == 2) {
			if (booksPopup != null && booksPopup.isShowing()) {
				booksPopup.dismiss();
			}
			TextView bookTypeName = ViewUtils.get(rootView, R.id
					.books_type);
			String name = book.getName();
			bookTypeName.setText(name);
			charge.setBooksId(book.getBooksId());
			loadUserBillTypes(charge.getUserBillType() != null ? charge
					.getUserBillType().getType() :
					1);
			charge.setUserBillType(null);
		}
	}

	/**
	 * what 0 opens SetupFundBillTypeActivity for this charge. For what 1 or 2, the template
	 * identified by message.data is loaded: the "allin"/"allout" templates pass through as
	 * FundBillType, while any other template is resolved to the user's matching UserBillType.
	 */
	private void onFundBillTypeEvent(EventBusMessage message) {
		if(message.what == 0){
			startActivity(SetupFundBillTypeActivity.createIntent(this,charge,null));
		}else if (message.what == 1 || message.what == 2) {
			DaoProvider.getInstance()
					.getFundBillTypeDao()
					.getFundBillType(this,message.data)
					.toFlowable()
					.flatMap(new Function<Result<FundBillType>, Flowable<?>>() {
				@Override
				public Flowable<?> apply(Result<FundBillType> result)
						throws Exception {
					FundBillType type = result.orNull();
					//  判断是否为收支标记模板，不是则刷新成员列表
					if(type != null){
						// Only the kind-wide templates stay as FundBillType; the subscriber uses
						// the result's class to tell them apart from category-specific results.
						if (type.getBillId().equals("allin") || type.getBillId()
								.equals("allout")) {
							return Flowable.just(Result.of(type));
						}else{
							User user = JZApp.getCurrentUser();
							String userId = user.getUserId();
							String booksId = user.getBooksType().getBooksId();
							return DaoProvider.getInstance().getScheduler().getUserBillType(getContext(),userId,type.getBillId(),booksId).toFlowable();
						}
					}else{
						return Flowable.just(Result.empty());
					}
				}
			})
					.compose((FlowableTransformer) JZApp.<Result<Object>> workerFThreadChange())
					.subscribe(new Consumer<Result<Object>>() {
				@Override
				public void accept(Result<Object> data)
						throws Exception {
					Object result = data.orNull();
					// With no template, the preselected-account case only re-syncs the account for
					// the current category.
					if (result == null) {
						if (fundPreselected) {
							syncFundAccountForBillType(charge
									.getUserBillType());
						}
					} else if (result instanceof FundBillType) {
						FundBillType billTypes = (FundBillType)
								result;
						//  收支标记特殊处理
						int type = billTypes.getBillId().equals
								("allin") ?
								0 :
								1;

						// "allin" maps to income 0 and anything else to expense 1. Staying on the
						// same kind only reloads categories, while a different kind switches tabs;
						// both clear the category first so the first item becomes the default.
						if (type == charge.getUserBillType()
								.getType()) {
							charge.setUserBillType(null);
							loadUserBillTypes(type);
						} else {
							charge.setUserBillType(null);
							switchRecordType(type);
						}
					} else {
						// A category-specific template sets the charge's category, then either
						// switches tabs when its kind differs or reloads the list so it gets
						// selected.
						UserBillType types = (UserBillType) result;
						if (types.getType() != charge
								.getUserBillType().getType()) {
							charge.setUserBillType(types);
							switchRecordType(types.getType());
						} else {
							charge.setUserBillType(types);
							loadUserBillTypes(types
									.getType());
						}
					}
				}
			});

		}
	}

	/**
	 * Looks up the kind-wide template first ("allin" for income, "allout" for expense) and falls
	 * back to a template for the category's own bill id. The first hit's account is selected in
	 * the dialog unless its operation type is 2 or the dialog does not exist yet.
	 */
	private void syncFundAccountForBillType
			(final UserBillType billType) {
		if (billType == null) {
			return;
		}
		final AddRecordActivity activity = this;
		final String inId = billType.getType() == 0 ? "allin" :
				"allout";
		final FundBillTypeDao dao = DaoProvider
				.getInstance()
				.getFundBillTypeDao();
		final User user = JZApp.getCurrentUser();
		final String booksId = user.getBooksType().getBooksId();
		addDisposable(dao.findFundBillType(this,
						user.getUserId(),
						booksId,
						inId)
				.flatMap(new Function<Result<FundBillType>, SingleSource<Result<FundBillType>>>() {
					@Override
					public SingleSource<Result<FundBillType>> apply(final
					Result<FundBillType> result)
							throws Exception {
						if (result.isPresent()) {
							return Single.just(Result
									.of(result.get()));
						}
						return dao.findFundBillType((Context) activity, user
										.getUserId(), booksId,
								billType.getBillId());
					}
				})
				.compose(JZApp
						.<Result<FundBillType>>workerSThreadChange())
				.subscribe(new Consumer<Result<FundBillType>>() {
					@Override
					public void accept(Result<FundBillType>
													  result)
							throws Exception {
						FundBillType billType1 = result.orNull();
						if (billType1 != null) {
							FundAccount account = billType1
									.getFundAccount();
							if (account.getOperationType()
									!= 2
									&& fundAccountDialog !=
									null) {
								fundAccountDialog.selectAccount
										(account);
							}
						}

					}
				}));
	}

	/**
	 * The parameter is ignored; the layout follows the adapter's current mode. Edit mode collapses
	 * the sheet, labels the button, saves the grid's bottom padding in its tag and sets 70 dp.
	 * Leaving edit mode restores that padding and re-fires the current selection so the header and
	 * keyboard refresh.
	 */
	private void toggleEditMode(ChargeTypeEditEvent typeEditEvent) {

		MoneyUtils.hideKeyboard(rootView);
		TextView editFinish = ViewUtils.get(rootView,
				R.id.account_edit_finish);
		RecyclerView chargeTypes = ViewUtils.get(rootView,
				R.id.charge_types);

		if (chargeTypeAdapter.getMode() ==
				1) {
			bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
			editFinish.setText("完成");
			chargeTypes.setTag(chargeTypes.getPaddingBottom());
			chargeTypes.setPadding(
					chargeTypes.getPaddingLeft(),
					chargeTypes.getPaddingTop(),
					chargeTypes.getPaddingRight(),
					MoneyUtils.dp2px(this, 70f));

		} else {
			bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
			editFinish.setText("管理");
			if (chargeTypes.getTag() != null) {
				int tagBottom = (Integer) chargeTypes.getTag();
				chargeTypes.setPadding(
						chargeTypes.getPaddingLeft(),
						chargeTypes.getPaddingTop(),
						chargeTypes.getPaddingRight(),
						tagBottom);
			}

		}
		if (chargeTypeAdapter.getMode() ==
				0) {
			onBillTypeSelected(new BillTypeSelectEvent(
					chargeTypeAdapter.getSelectedType()));
		}

	}

	/**
	 * A null charge or source does nothing. Otherwise loading is shown as non-cancelable and
	 * imageSaving blocks saves. An empty path result throws into the error consumer. The saved
	 * image's emitted id X becomes "X.webp" and "X-thumb.webp". Both outcomes clear the flag and
	 * the loading indicator.
	 */
	private void saveImage(@Nullable Observable<Result<String>>
								   newImage) {
		if (charge == null || newImage == null) {
			return;
		}
		showToast("存储图片中，请稍后...");
		showLoading();
		setLoadingCancelable(false);
		imageSaving = true;
		addDisposable(newImage.flatMap(new Function<Result<String>, ObservableSource<?
				extends String>>() {
			@Override
			public ObservableSource<? extends String> apply(final
													   Result<String>
														result)
					throws Exception {
				if (!result.isPresent()) {
					throw new RuntimeException();
				}
				String imgPath = result.get();
				return DaoProvider.getInstance().getLedger().saveImage
						(getContext(), imgPath, charge.getImgUrl(), true, 0)
						.toObservable();
			}
		}).compose(JZApp.workerIOThreadChange())
				.subscribe(new Consumer<Object>() {
					@Override
					public void accept(Object chargeId)
							throws Exception {
						charge.setImgUrl(chargeId + ".webp");
						charge.setImgThumbUrl(chargeId +
								"-thumb.webp");
						refreshChargeDisplay();
						imageSaving = false;
						dismissLoading();
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable
											  throwable)
							throws Exception {
						imageSaving = false;
						dismissLoading();
						showToast("获取图片失败！");
						new Logger().error("获取图片失败！",
								throwable);
					}
				}));

	}

	private void dismissPictureDialog() {
		if (pictureDialog != null && pictureDialog.isShowing()) {
			pictureDialog.dismiss();
		}
	}

	/**
	 * Created once with this activity as the click listener for its album, camera and cancel
	 * buttons; show is skipped when the dialog is already visible.
	 */
	private void showPictureDialog() {

		if (pictureDialog == null) {
			PictureTakerDialog dialog = new
					PictureTakerDialog(this);
			dialog.setContentView(R.layout
					.view_account_picture_taker);
			dialog.findViewById(R.id.from_album)
					.setOnClickListener(this);
			dialog.findViewById(R.id
					.take_picture).setOnClickListener
					(this);
			dialog.findViewById(R.id.cancel)
					.setOnClickListener(this);
			pictureDialog = dialog;
		}
		if (!pictureDialog.isShowing()) {
			pictureDialog.show();
		}

	}

	/**
	 * When storage read permission is already granted, or the device is below Android M, the album
	 * opens directly. Otherwise the system is asked directly up to six times, counting each
	 * request, unless a rationale is due. After that, the explanation dialog's button sends the
	 * user to app settings.
	 */
	private void requestStoragePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES
				.M && android.support.v4.content.ContextCompat
				.checkSelfPermission(this,
						Manifest.permission
								.READ_EXTERNAL_STORAGE) !=
				android.content.pm.PackageManager
						.PERMISSION_GRANTED) {
			// 5 retries
			if (storagePermissionRetries > 5 || android
					.support.v4.app.ActivityCompat
					.shouldShowRequestPermissionRationale(this, Manifest.permission
							.READ_EXTERNAL_STORAGE)) {
				new ConfirmDialog2(this).setMessage("请授予读取存储卡权限，不然无法读取相册图片")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (storagePermissionRetries > 5) {
									openAppSettings();
								} else {
									android.support.v4.app.ActivityCompat.requestPermissions
											(AddRecordActivity.this,
													new String[]{Manifest
															.permission
															.READ_EXTERNAL_STORAGE,
															Manifest
																	.permission
																	.WRITE_EXTERNAL_STORAGE},
													REQUEST_STORAGE_PERMISSION);

								}
							}
						}).show();

			} else {
				storagePermissionRetries++;
				android.support.v4.app.ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission
								.READ_EXTERNAL_STORAGE,
								Manifest.permission
										.WRITE_EXTERNAL_STORAGE},
						REQUEST_STORAGE_PERMISSION);
			}
		} else {
			CameraUtils.openAlbum(AddRecordActivity.this);
			dismissPictureDialog();
		}
	}

	@Override
	public void onRequestPermissionsResult(int
												   requestCode, @NonNull String[] permissions, @NonNull int[]
												   grantResults) {
		if (requestCode ==
				REQUEST_STORAGE_PERMISSION) {
			// A grant opens the album; a denial goes back through requestStoragePermission, which
			// decides between asking again, explaining, or app settings.
			if (grantResults.length > 0
					&& grantResults[0] ==
					android.content.pm.PackageManager
							.PERMISSION_GRANTED) {
				CameraUtils.openAlbum(AddRecordActivity.this);
				dismissPictureDialog();
			} else {
				requestStoragePermission();
			}
		} else {
			super.onRequestPermissionsResult
					(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Opens this package's system details page in a new task so the user can grant the permission
	 * manually.
	 */
	private void openAppSettings() {
		Intent settingsIntent = new
				Intent(Settings
				.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + getPackageName
						()));
		settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
		settingsIntent.setFlags(Intent
				.FLAG_ACTIVITY_NEW_TASK);
		startActivity(settingsIntent);
	}

	/**
	 * Only RESULT_OK results are applied, except for the auto-config request, where any other
	 * result still saves the charge. The superclass is called for every result.
	 */
	@Override
	protected void onActivityResult(int requestCode,
									int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode ==
					REQUEST_PICK_ALBUM_IMAGE) {
				// get a list of image paths
				// from the response
				ArrayList<String> mSelected = data.getStringArrayListExtra
						("selector_results");
				// The first selected path is saved; a null list becomes an empty Result, which
				// saveImage turns into its failure toast.
				saveImage(Observable.just(Result.ofNullable(mSelected !=
						null ?
						mSelected.get(0) :
						null)));
			} else if (requestCode == 528) {
				// The camera utility turns this result into an image-path source for saveImage.
				saveImage(CameraUtils.handleResult
						(getApplicationContext(),
								requestCode, resultCode, data));

			} else if (requestCode ==
					REQUEST_CHARGE_IMAGE) {
				if (charge == null) {
					return;
				}
				// An empty name from the image viewer removes the charge's image. Otherwise the
				// thumbnail name is derived, e.g. "abc.webp" gives "abc-thumb.webp".
				String chargeRecordImgPath = data
						.getStringExtra("RESULT_IMAGE_NAME");
				if (TextUtils.isEmpty
						(chargeRecordImgPath)) {
					charge.setImgThumbUrl(null);
					charge.setImgUrl(null);
				} else {
					charge.setImgUrl
							(chargeRecordImgPath);
					charge.setImgThumbUrl(chargeRecordImgPath.replace(".webp",
							"-thumb.webp"));
				}
				refreshChargeDisplay();
			} else if (requestCode ==
					REQUEST_PICK_BILL_TYPE) {
				UserBillType billType = data
						.getParcelableExtra
								("RESULT_USER_BILL");
				// The returned category is upserted into the grid adapter without changing the
				// charge's current category.
				chargeTypeAdapter.upsertBillType
						(billType);
			} else if(requestCode == REQUEST_AUTO_CONFIG){
				// 自动设置记账模式 类似于回退
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_ADD_RECORD_RESULT, charge));
				// The charge is returned as the result and the screen closes without persisting it
				// here.
				finish();
			}
		} else if(requestCode == REQUEST_AUTO_CONFIG){
			// Leaving the auto-config screen without RESULT_OK saves the charge as an ordinary
			// record.
			persistCharge(false);
		}
		super.onActivityResult(requestCode, resultCode,
				data);
	}
}
