/*
 * Runs the grid of bill categories for one bill kind: one row per UserBillType, plus a trailing
 * "add" row that uses view type MODE_EDIT. In normal mode a tap selects a category: it updates
 * selectedPosition, posts a BillTypeSelectEvent and tells the listener. A long press on a category
 * (onItemSelected in the holder) switches the grid to edit mode. In edit mode a tap opens a reused
 * popup with edit and delete actions. Drag moves keep the selection index in step and schedule a
 * debounced order save. updateItems can also start a one-time hint sequence: a move hint on row 2,
 * then an add-icon hint, ending when HINT_KEY is stored as false.
 */
package com.lormevio.accounting.adapter;

import io.reactivex.functions.Consumer;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.event.BillTypeSelectEvent;
import com.lormevio.accounting.event.ChargeTypeEditEvent;
import com.lormevio.accounting.jz.AddUserBillTypeActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.PopupBackgroundDrawable;
import com.lormevio.accounting.util.AnalyticsUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.SpUtils;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.List;

/**
 * 用户账单类型的适配器
 */

public class CategoryAdapter extends DraggableAdapter<UserBillType, CategoryAdapter.CategoryViewHolder> {

    @IntDef(flag = false, value = {
            // 普通模式
            MODE_NORMAL,
            // 编辑模式
            MODE_EDIT,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {
    }

    public static final int MODE_NORMAL = 0;
    public static final int MODE_EDIT = 1;

    /**
     * Current list mode, either MODE_NORMAL or MODE_EDIT; bindHolder reads it to choose how each
     * category row is drawn.
     */
    @Mode
    private int mode;
    /**
     * Kind passed to AddUserBillTypeActivity; the add button also logs an income event when this
     * is 0 and an expense event for any other value.
     */
    private int billKind;
    private Logger log = new Logger();
    /**
     * 已选中的位置
     */
    private int selectedPosition;

    /**
     * 上次选中的类型颜色
     */
    private String selectedColor;

    /**
     * Edit/delete menu, built lazily by the first showEditMenu call and reused for every later
     * row.
     */
    private PopupWindow popupWindow;
    /**
     * Preference flag that defaults to true; it turns false after the add-icon hint is dismissed,
     * or when that hint cannot be shown.
     */
    private static final String HINT_KEY = "AddRecordFirstEditBillType1";

    public CategoryAdapter(RecyclerView recyclerView) {
        super(recyclerView);
        // Inflation and preference access go through the RecyclerView's context; the add button
        // and editItem cast it to Activity, so the list must be hosted in one.
        context2 = recyclerView.getContext();
        skin = SkinManager.getInstance().getSkinResources();
    }

    /**
     * For picking a category of one kind: the listener hears each tap that selects one.
     */
    public CategoryAdapter(RecyclerView recyclerView, int billKind, OnCategorySelectListener listener) {
        this(recyclerView);
        this.billKind = billKind;
        this.selectListener = listener;
    }

    public interface OnCategorySelectListener {
        void onCategorySelected();
    }

    private OnCategorySelectListener selectListener;

    /**
     * Appends after the last category, which puts the new row just before the add button; a null
     * type is ignored.
     */
    public void addBillType(final UserBillType type){
        if(type != null){
            items.add(type);
            notifyItemInserted(items.size() - 1);
        }
    }

    @Override
    public void updateItems(List<UserBillType> list, boolean replace) {
        // getItemCount counts the add button, so "> 3" means at least three categories, which row
        // 2 needs in order to exist.
        super.updateItems(list, replace);
        if(shouldShowHint() && getItemCount() > 3){
            // Selecting row 2 is posted, not done at once, so it runs after the new list has been
            // handed to the RecyclerView.
            JZApp.getDefaultUIHandler().post(new Runnable() {
                @Override
                public void run() {
                    selectPosition(2);
                }
            });
            // Sends the "showHint" payload 200 ms later, once row 2 has been laid out; the flag
            // and size are checked again because they may have changed during the delay.
            JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(shouldShowHint() && getItemCount() > 3){
                        notifyItemChanged(2, "showHint");
                    }
                }
            }, 200);
        }
    }

    /**
     * Matches by bill id and always selects the result. A known id replaces the item in place, and
     * selectPosition's refresh redraws that row. An unknown id is appended, e.g. with 5 items it
     * lands at index 5 and is selected.
     */
    public void upsertBillType(final UserBillType type) {

        int selectPosition = -1;
        final int size = items.size();
        for (int i = 0; i < size; i++) {
            UserBillType userBillType = items.get(i);
            if (userBillType.getBillId().equals(type.getBillId())) {
                selectPosition = i;
                break;
            }
        }

        if (selectPosition == -1) {
            // 新增
            items.add(type);
            selectPosition = items.size() - 1;
            notifyItemInserted(selectPosition);
        } else {
            items.set(selectPosition, type);
        }
        selectPosition(selectPosition);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * 选中某个位置的类别
     *
     * @param position 要选中的位置
     */
    public void selectPosition(int position) {

        // The old index is kept so both the row losing the selection and the row gaining it can be
        // redrawn.
        int oldSelected = selectedPosition;
        selectedPosition = position;

        UserBillType selectedType = getSelectedType();

        // 抛出选择记账类型的事件
        JZApp.getEBus().post(new BillTypeSelectEvent(selectedType));
        // 更新旧的选择
        if (oldSelected >= 0 && items.size() > 0) {
            // 保存被反选的类型颜色
            selectedColor = items.get(Math.min(oldSelected, items.size() - 1)).getColor();
            // Redraws the previously selected row so it loses its fill; the color lookup above
            // clamps the index in case the list has shrunk.
            notifyItemChanged(oldSelected);
        }

        // 更新新的选择
        if (selectedPosition >= 0) {
            notifyItemChanged(selectedPosition);
        }
    }

    public String getSelectedColor() {
        return selectedColor;
    }

    /**
     * 获取当前选中的类型对象
     *
     * @return 当前选中的类型对象
     */
    @Nullable
    public UserBillType getSelectedType() {
        // Returns null for -1 or for an index past the end, for example after the list shrank.
        return selectedPosition >= 0 && selectedPosition < items.size() ? items.get(selectedPosition) : null;
    }

    /**
     * Selects the category with the same bill id as type; when there is no match it clears the
     * selection with -1 and returns false.
     */
    public boolean selectBillType(UserBillType type) {
        for (int i = 0; i < items.size(); i++) {
            UserBillType userBillType = items.get(i);
            if (userBillType.getBillId().equals(type.getBillId())) {
                selectPosition(i);
                return true;
            }
        }
        selectPosition(-1);
        return false;
    }

    public void setBillKind(int billKind) {
        this.billKind = billKind;
    }

    public int getBillKind() {
        return billKind;
    }

    @Mode
    public int getMode() {
        return mode;
    }

    /**
     * 设置当前列表的模式
     *
     * @param mode 要切换到的模式
     */
    public void setMode(int mode) {
        // -1 is never a valid row, so setModeAt refreshes every category row.
        setModeAt(mode, -1);
    }

    /**
     * 设置有动画的模式切换
     */
    public void setModeAt(int mode, int position) {
        // Returning early for an unchanged mode avoids redrawing every row again.
        if (this.mode == mode) {
            return;
        }
        this.mode = mode;

        int animStart = 0;
        int animCount;
        // With a valid position, the long-pressed row itself is left out of the refresh. With
        // position 3 and 10 items, rows 0–2 are refreshed, then 7 rows from 4, which are rows 4–10
        // including the add button.
        if (position >= 0 && position < items.size()) {
            notifyItemRangeChanged(animStart, position);
            animStart = position + 1;
            animCount = items.size() - position;
        } else {
            // Without a position, only the category rows 0..size-1 are refreshed; the add button
            // row keeps its binding.
            animCount = items.size();
        }

        notifyItemRangeChanged(animStart, animCount);
    }

    private Context context2;
    /**
     * Rewrites each item's order as 1..n in current list order and passes a read-only view of the
     * list to saveOrder.
     */
    private Runnable saveOrderTask = new Runnable() {
        @Override
        public void run() {
            final List<UserBillType> items = CategoryAdapter.this.items;
            int order = 1;
            for (UserBillType item : items) {
                item.setOrder(order);
                order++;
            }
            saveOrder(Collections.unmodifiableList(items));
        }
    };
    private SkinResources skin;

    /**
     * viewType comes from getItemViewType, so MODE_EDIT here marks the trailing add button, not
     * edit mode.
     */
    public CategoryViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context2).inflate(R.layout.list_charge_category_item,
                parent, false);

        final CategoryViewHolder holder = new CategoryViewHolder(this, itemView);
        // 添加按钮
        if (viewType == MODE_EDIT) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // billKind 0 is logged as the income event; any other value is logged as the
                    // expense event.
                    if(billKind == 0) {
                        AnalyticsUtils.logEvent(JZApp.getAppContext(), "add_record_bill_in", "记一笔-添加收入类别");
                    } else {
                        AnalyticsUtils.logEvent(JZApp.getAppContext(), "add_record_bill_out", "记一笔-添加支出类别");
                    }
                    // Leaves edit mode before the add screen opens, so the grid is back in normal
                    // mode when the user returns.
                    setMode(MODE_NORMAL);
                    JZApp.getEBus().post(new ChargeTypeEditEvent());
                    Activity activity = (Activity) context2;
                    activity.startActivityForResult(AddUserBillTypeActivity.getAddIntent(getContext(), billKind), 0x35);
                }
            });
            return holder;
        }
        // 类别项
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter position is read at tap time, so rows that moved since binding still
                // act on their current index.
                final int position = holder.getAdapterPosition();
                if (mode != MODE_EDIT) {
                    selectPosition(position);
                    if (selectListener != null) {
                        selectListener.onCategorySelected();
                    }
                } else {
                    // Scrolls the tapped row into view and opens the menu on the next frame, so
                    // the popup anchors to a laid-out view.
                    if (position != RecyclerView.NO_POSITION) {
                        recyclerView.scrollToPosition(position);
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                showEditMenu(holder);
                            }
                        });
                    }
                }
            }
        });

        // Each category holder gets its own oval drawable; showEditMenu later tints it in place
        // with a color filter.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(SkinManager.getInstance().getSkinResources().getColor("skin_color_divider"));
        holder.deleteView.setBackgroundDrawable(gradientDrawable);

        return holder;
    }

    /**
     * Only the shared edit popup is closed here; the hint popups are separate local windows.
     */
    private void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    private void showEditMenu(final CategoryViewHolder holder) {
        // The position is captured when the menu opens; the edit and delete actions use this value
        // and not the row's position at click time.
        final int position = holder.getAdapterPosition();
        int backgroundColor = SkinManager.getInstance().getSkinResources().getColor("skin_color_add_record_option_bg");
        if (popupWindow == null) {

            int radius = MoneyUtils.dip2px(getContext(), 4f);
            int width = MoneyUtils.dip2px(getContext(), 6f);

            View view = LayoutInflater.from(getContext()).inflate(R.layout.view_user_bill_edit, null);
            View editTypeView = view.findViewById(R.id.edit_type);
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The background is sized from the edit button's layout width, so the edit item in the
            // layout needs a fixed width.
            popupWindow.setBackgroundDrawable(new PopupBackgroundDrawable(radius, backgroundColor, editTypeView.getLayoutParams().width / 2, width, 0, 0));
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
        }

        // Rotates the delete icon 45° about its centre and tints it with the popup color while the
        // menu is open; the dismiss listener undoes both.
        holder.deleteView.setPivotX(holder.deleteView.getWidth() / 2);
        holder.deleteView.setPivotY(holder.deleteView.getHeight() / 2);
        holder.deleteView.setRotation(45f);
        Drawable drawable = holder.deleteView.getBackground();
        drawable.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
        View editTypeView = popupWindow.getContentView().findViewById(R.id.edit_type);
        View deleteTypeView = popupWindow.getContentView().findViewById(R.id.delete_type);

        int xoffset = 0;
        // Shifts the popup left by half the edit button's width and drops it by half the delete
        // icon's height below that icon's top.
        xoffset -= editTypeView.getLayoutParams().width / 2;
        popupWindow.showAsDropDown(holder.deleteView, xoffset, holder.deleteView.getHeight() / 2);
        // The listeners are set again on every show, so the reused popup restores the icon of the
        // holder it was last opened for.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                int color = SkinManager.getInstance().getSkinResources().getColor("skin_color_divider");
                Drawable drawable = holder.deleteView.getBackground();
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                holder.deleteView.setRotation(0f);
            }
        });

        editTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
                editItem(position);
                // After launching the edit screen, the list leaves edit mode and posts a
                // ChargeTypeEditEvent.
                setMode(MODE_NORMAL);
                JZApp.getEBus().post(new ChargeTypeEditEvent());
            }
        });

        deleteTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
                deleteItem(position);
            }
        });
    }

    private boolean shouldShowHint(){
        // True until the hint sequence has finished.
        return SpUtils.getBoolean(context2, HINT_KEY, true);
    }

    /**
     * First hint of the sequence: it is shown under row 2's icon, centred on it, and dismissing it
     * chains to showAddIconHint.
     */
    private void showMoveHint(final CategoryViewHolder holder){
        TextView textView = createHintView("长按可移动、修改、删除类别");
        // Measures the text with no limits so its natural width can set the popup background
        // offset and center the popup on the icon.
        textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final PopupWindow popupWindow = createPopup(textView, textView.getMeasuredWidth() / 2);
        popupWindow.showAsDropDown(holder.iconView, -textView.getMeasuredWidth() / 2 + (holder.iconView.getWidth()) / 2, 10);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                try {
                    // Takes the child at the last adapter index as the add button row; any
                    // failure, such as that child being absent, stops the sequence and marks the
                    // hint as shown.
                    View view = recyclerView.getChildAt(getItemCount() - 1);
                    showAddIconHint((CategoryViewHolder) recyclerView.getChildViewHolder(view));
                }catch (Exception e){
                    SpUtils.put(context2, HINT_KEY, false);
                    Log.e("---", "showFirstEditHint failed!", e);
                }
            }
        });
    }

    /**
     * Creates a focusable popup that closes on an outside touch or when its text is tapped.
     */
    private PopupWindow createPopup(TextView textView, int offset){
        final PopupWindow popupWindow = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(createPopupBackground(offset));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        return popupWindow;
    }

    private TextView createHintView(String hintText){
        int dixPadding = MoneyUtils.dip2px(context2, 12f);
        int dysPadding = MoneyUtils.dip2px(context2, 7f);
        int textColor;
        // Without an applied skin the hint uses white text; with a skin it uses the skin's primary
        // text color.
        if(!SkinManager.getInstance().isSkinApplied()) {
            textColor = ContextCompat.getColor(context2, R.color.white);
        } else {
            textColor = MoneyUtils.getColor(context2, R.color.skin_color_text_primary);
        }
        TextView textView = new TextView(getContext());
        textView.setText(hintText);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
        textView.setPadding(dixPadding, dysPadding, dixPadding, dysPadding);
        return textView;
    }

    /**
     * Like the text color, the background color depends on whether a skin is applied; xoffset is
     * passed on to PopupBackgroundDrawable.
     */
    private PopupBackgroundDrawable createPopupBackground(int xoffset){
        int radius = MoneyUtils.dip2px(context2, 4f);
        int color;
        if(!SkinManager.getInstance().isSkinApplied()) {
            color = ContextCompat.getColor(context2, R.color.color_first_record_hint_bg);
        } else {
            color = MoneyUtils.getColor(context2, R.color.skin_color_add_record_option_bg);
        }
        int width = MoneyUtils.dip2px(getContext(), 6f);
        return new PopupBackgroundDrawable(radius, color, xoffset, width, 0, 0);
    }

    /**
     * Last hint of the sequence; only its dismissal stores HINT_KEY as false on the normal path.
     */
    private void showAddIconHint(CategoryViewHolder holder) {
        TextView textView = createHintView("这里可添加自定义图标哦");
        textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Passes three quarters of the measured text width to the background, where the move hint
        // passes half.
        PopupWindow popupWindow = createPopup(textView, textView.getMeasuredWidth() * 3 / 4);
        popupWindow.showAsDropDown(holder.iconView, -textView.getMeasuredWidth() / 2 + (holder.iconView.getWidth()) / 2, 10);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                SpUtils.put(context2, HINT_KEY, false);
            }
        });
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Closes the edit menu so it does not outlive the list it belongs to.
        dismissPopup();
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * 取消 ViewHolder 上正在进行的动画.
     */
    public void recycleViewHolder(CategoryViewHolder holder) {
        holder.itemView.animate().cancel();
        // Hands on to the superclass onViewDetachedFromWindow, which the override below would
        // otherwise replace.
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * 将某个 ViewHolder 匹配上数据
     *
     * @param holder 要匹配 ViewHolder
     * @param position 数据在数组中的位置
     */
    public void bindHolder(CategoryViewHolder holder, int position) {

        // Holders are reused between the add button and category rows, so the icon state is reset
        // before every bind.
        holder.iconView.reset();

        // 显示添加图标的 ViewHolder
        if (getItemViewType(position) == MODE_EDIT) {
            holder.nameView.setText("添加");
            holder.iconView.setImageResource(R.drawable.ic_add);
            int textColor = SkinManager.getInstance().getSkinResources().getColor("skin_color_text_second");
            holder.iconView.setImageColor(textColor);
            holder.iconView.refresh();
            // The add button never shows the delete badge.
            holder.deleteView.setVisibility(View.INVISIBLE);
            return;
        }

        // 显示某个类别
        final UserBillType type = items.get(position);
        holder.nameView.setText(type.getName());

        final JZImageView.ImageStateBuilder builder = new JZImageView.ImageStateBuilder()
                .icon(type.getIcon());
        // 处于编辑模式下
        if (mode == MODE_EDIT) {
            // In edit mode the selection is not highlighted: every row shows its badge and icon
            // color, with no fill.
            holder.deleteView.setVisibility(View.VISIBLE);
            builder.imageColor(type.getColor());
            holder.nameView.setTextColor(skin.getColor("skin_color_text_primary"));

            // 如果当前未处于编辑模式，则重点显示当前选中的item
        } else {
            if (position == selectedPosition) {
                int selectedColor = skin.getColor("skin_color_text_primary");
                try {
                    String color = type.getColor();
                    if (!TextUtils.isEmpty(color)) {
                        // 如果color不以 # 开头，则补上 #
                        if (!color.startsWith("#")) {
                            color = "#" + color;
                        }
                        selectedColor = Color.parseColor(color);
                    }
                } catch (Exception ignored) {
                }
                holder.nameView.setTextColor(selectedColor);
                builder.imageColor(type.getColor()).fillColor(type.getColor());
            } else {
                holder.nameView.setTextColor(skin.getColor("skin_color_text_primary"));
                builder.imageColor(type.getColor());
            }
            // 取消 deleteView 的显示
            holder.deleteView.setVisibility(View.INVISIBLE);
        }
        holder.iconView.setImageState(builder);
    }

    /**
     * 将某个位置的 viewHolder 与 数据进行绑定
     *
     * @param holder   {@link RecyclerView} 的 viewHolder 对象
     * @param position 要绑定数据的位置
     */
    public void bindWithPayloads(final CategoryViewHolder holder, int position, List<Object> payloads) {
        // Binding goes through the superclass first; the hint is then started only for the
        // "showHint" payload at row 2 when that row is a category.
        super.onBindViewHolder(holder, position, payloads);
        if(position == 2 && payloads.size() > 0 && "showHint".equals(payloads.get(0)) && getItemViewType(position) == MODE_NORMAL){
            // Posted to the item view so the popup anchors after the row has been laid out.
            holder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    showMoveHint(holder);
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position, List<Object> payloads) {
        bindWithPayloads(holder, position, payloads);
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewDetachedFromWindow(CategoryViewHolder holder) {
        recycleViewHolder(holder);
    }

    /**
     * 请求持久化 order 的定时任务
     */
    private void scheduleSaveOrder() {
        final Handler uiHandler = JZApp.getDefaultUIHandler();
        // Removing the pending task first means only the last request within 1.5 s runs, so order
        // saves are debounced.
        uiHandler.removeCallbacks(saveOrderTask);
        uiHandler.postDelayed(saveOrderTask, 1500);
    }

    /**
     * 保存类别的顺序
     *
     * @param items 要保存的类别数组
     */
    private void saveOrder(List<UserBillType> items) {
        // Persists the order through the DAO scheduler, and the result count is only logged.
        DaoProvider.getInstance()
                .getScheduler()
                .updateOrder(JZApp.getAppContext(), items)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        log.debug("saveOrder ok, change count %d", integer);
                    }
                });
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // 屏蔽移到最后增加按钮位置的事件
        if (fromPosition >= items.size() || toPosition >= items.size()) {
            return false;
        }

        if (super.onItemMove(fromPosition, toPosition)) {

            // Keeps the selection on the same category. Example: moving 1 → 4 with selection 3
            // shifts it to 2; moving 4 → 1 with selection 2 shifts it to 3.
            if (selectedPosition == fromPosition) {
                selectedPosition = toPosition;
            } else if (fromPosition < selectedPosition && selectedPosition <= toPosition) {
                selectedPosition--;
            } else if (toPosition <= selectedPosition && selectedPosition < fromPosition) {
                selectedPosition++;
            }
            // Each successful move restarts the timer, so a drag of several steps produces one
            // save.
            scheduleSaveOrder();
            return true;
        }
        return false;
    }

    /**
     * 删除指定位置的数据
     *
     * @param position 要删除的数据位置
     */
    private void deleteItem(int position) {
        if (position >= 0 && position < items.size()) {
            // The item leaves the list at once, while the database delete runs on the worker
            // scheduler without waiting for its result.
            final UserBillType item = items.remove(position);
            // 在工作线程中删除
            DaoProvider.getInstance()
                    .getScheduler()
                    .deleteBillType(context2, item)
                    .subscribeOn(JZApp.workerScheduler())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            log.debug("deleteItem ok");
                        }
                    });
            notifyItemRemoved(position);
            // 如果删除的是选中的item
            if (selectedPosition == position) {
                // Setting -1 first stops selectPosition from redrawing or reading the color of the
                // removed index; selection then falls back to row 0, or to -1 when no items
                // remain.
                selectedPosition = -1;
                // 然后默认选中第一个
                if (items.size() > 0) {
                    selectPosition(0);
                } else {
                    selectPosition(-1);
                }
            } else if (selectedPosition > position) {
                // A selection after the removed row moves down one, e.g. selected 5 and deleted 2
                // gives 4.
                selectedPosition--;
            }
        } else {
            log.warn("deleteItem with illegal position->%d", position);
        }
    }

    /**
     * 编辑指定位置的数据
     *
     * @param position 要修改的数据位置
     */
    private void editItem(int position) {
        if (position >= 0 && position < items.size()) {
            UserBillType item = items.get(position);
            // 启动AddUserBillTypeActivity
            Activity activity = (Activity) getContext();
            activity.startActivityForResult(AddUserBillTypeActivity.getEditIntent(activity, item), 0x35);
            return;
        }
        log.warn("Modify item with illegal position->%d", position);
    }

    @Override
    public int getItemCount() {
        // The extra row is the add button at index items.size().
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The mode constants double as view types: 0 for category rows and 1 for the trailing add
        // button.
        if (position < items.size()) {
            return MODE_NORMAL;
        } else {
            return MODE_EDIT;
        }
    }

    /**
     * 类别项的 ViewHolder
     */
    static class CategoryViewHolder extends DraggableAdapter.DraggableViewHolder {
        final JZImageView iconView;
        final TextView nameView;
        final ImageView deleteView;
        private CategoryAdapter adapter;

        public CategoryViewHolder(CategoryAdapter adapter, View itemView) {
            super(adapter, itemView);
            this.adapter = adapter;
            iconView = (JZImageView) itemView.findViewById(R.id.category_img);
            nameView = (TextView) itemView.findViewById(R.id.category_name);
            deleteView = (ImageView) itemView.findViewById(R.id.category_delete);
        }

        @Override
        public void onItemSelected() {
            // Called when a long press starts a drag. On a category row it greys the icon fill,
            // hides the badge, switches to edit mode without refreshing this row and posts the
            // edit event; the add button ignores it.
            if (getItemViewType() != MODE_EDIT) {
                this.iconView.setFill(Color.parseColor("#dddddd"), false);
                this.deleteView.setVisibility(View.INVISIBLE);
                if(adapter.getMode() != MODE_EDIT) {
                    adapter.setModeAt(MODE_EDIT, getAdapterPosition());
                    JZApp.getEBus().post(new ChargeTypeEditEvent());
                }
                AnalyticsUtils.logEvent(JZApp.getAppContext(), "bill_type_edit", "记一笔长按编辑");
            }

        }
    }
}
