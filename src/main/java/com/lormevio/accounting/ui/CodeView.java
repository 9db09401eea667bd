/*
 * Builds a row of single-character EditText cells with blank spacer views between them for
 * entering a verification code. Focus moves forward as characters arrive and back when delete is
 * pressed on an empty cell. This view is the shared TextWatcher and OnKeyListener of every cell,
 * so the active cell is tracked only in focusIndex. onTextChanged, onKey and clearCode keep
 * focusIndex in step with the focused cell. The cell background comes from the current skin, with
 * the bundled drawable as a fallback.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lormevio.accounting.R;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;
import com.skin.core.listener.SkinChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 验证码输入控件
 */
public class CodeView extends LinearLayout implements TextWatcher, View.OnKeyListener, View.OnTouchListener, SkinChangeListener {

    public CodeView(Context context) {
        super(context);
    }

    private int cellCount;//组成验证码的的个数
    private int dividerWidth;//分割线宽度
    private int cellSize;//单元大小
    private float textSize;//字号
    private int codeTextColor;//文字颜色
    private int inputType = 2;//输入类型: 0不限制；1纯文本； 2只能输入数字
    private int cellTextColor = Color.BLACK;//默认为黑色

    /**
     * Cells in left-to-right order, indexed like focusIndex. The view's children also include the
     * dividers, so child indices differ from these.
     */
    private List<EditText> cells = new ArrayList<>();
    private LinearLayout.LayoutParams cellParams;//单元格布局
    private LinearLayout.LayoutParams dividerParams;//分隔线布局
    private Context context;
    private Drawable cellBackground;//文字框背景

    public CodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Attributes are read by index into the CodeView styleable array: cell count (default 4),
        // divider width (20px), cell size (50px), text size (20, applied in sp by setTextSize),
        // text colour and input type (2).
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CodeView);
        cellCount = ta.getInteger(0, 4);
        dividerWidth = ta.getDimensionPixelSize(1, 20);
        cellSize = ta.getDimensionPixelSize(2, 50);
        textSize = (float) ta.getInteger(3, 20);
        codeTextColor = ta.getColor(4, cellTextColor);
        inputType = ta.getInteger(5, 2);
        ta.recycle();

        // Cells are square, and dividers share the cell height so the row stays level. One params
        // object is shared by all cells and another by all dividers.
        cellParams = new LayoutParams(cellSize, cellSize);
        dividerParams = new LayoutParams(dividerWidth, cellSize);

        cellBackground = SkinManager.getInstance().getSkinResources().getDrawable("skin_shape_code_edit");
        cellBackground = cellBackground == null?ContextCompat.getDrawable(context,R.drawable.skin_shape_code_edit):cellBackground;
        // Cells are built only here, so the cell count is fixed after construction.
        // setCodeTextColor and onSkinChanged only restyle existing cells.
        addCells();
        setOnTouchListener(this);
    }

    public void setCodeTextColor(int color){
        this.codeTextColor = color;
        refreshCellStyle();
    }

    /**
     * 加载单元格
     */
    private void addCells() {
        // For cellCount 4 this adds cell, divider, cell, divider, cell, divider, cell: seven
        // children, with no divider after the last cell.
        for (int i = 0; i < cellCount; i++) {
            EditText cell = new EditText(context);
            cell.setCursorVisible(false);
            cell.setOnKeyListener(this);
            cell.setTextSize(textSize);
            cell.setTextColor(cellTextColor);
            cell.setInputType(inputType);
            cell.setTextColor(codeTextColor);
            cell.setPadding(0,0,0,0);
            InputFilter[] filters = {new InputFilter.LengthFilter(1)};//限制只能输入一个字符
            cell.setFilters(filters);
            cell.addTextChangedListener(this);
            cell.setLayoutParams(cellParams);
            cell.setGravity(Gravity.CENTER);
            cell.setBackgroundDrawable(cellBackground);
            this.addView(cell);
            cells.add(cell);
            //在中间添加分隔线
            if (i != cellCount - 1) {
                View divider = new View(context);
                divider.setLayoutParams(dividerParams);
                this.addView(divider);
            }
        }
    }
    private void refreshCellStyle(){
        if (cells.size() > 0) {
            for (EditText cell : cells) {
                cell.setBackgroundDrawable(cellBackground);
                cell.setTextColor(codeTextColor);
            }
        }

    }



    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    //当前焦点位置
    private int focusIndex = 0;

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Typing into an empty one-character cell reports start 0 and count 1. Clearing a cell
        // through setText("") reports count 0, so only real input advances focus.
        if (start == 0 && count >= 1) {
            //输入了字符
            if (focusIndex != cells.size() - 1) {
                //不是最后一格时，焦点移到下一格
                focusIndex++;
                cells.get(focusIndex).requestFocus();
            }
        }

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        EditText editText = (EditText) v;
        // Only delete on an already empty cell is handled here, and deleting an existing character
        // is left to the EditText. Returning false lets the key continue to default handling.
        if (keyCode == KeyEvent.KEYCODE_DEL && editText.getText().length() == 0) {
            int action = event.getAction();
            //只处理按下的动作，避免一次按键删除两格
            if (focusIndex != 0 && action == KeyEvent.ACTION_DOWN) {
                //当前格为空时，回到上一格并清空
                focusIndex--;
                cells.get(focusIndex).requestFocus();
                cells.get(focusIndex).setText("");
            }
            return false;

        }
        return false;
    }


    /**
     * Each setText fires onTextChanged with count 0, so focus doesn't move while clearing.
     * Resetting focusIndex to 0 makes the next typed character advance to the second cell.
     */
    public void clearCode() {
        if (cells != null && cells.size() > 0) {
            for (EditText cell : cells) {
                cell.setText("");
            }
            //重置焦点位置
            cells.get(0).requestFocus();
            focusIndex = 0;
        }
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(cells.get(0),InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * 获取验证码
     */
    public String getVerificationCode() {
        // Joins the cell texts with two spaces between cells and none after the last. Cells
        // "1","2","3","4" give "1  2  3  4".
        StringBuffer verfityCode = new StringBuffer();
        for (int i = 0; i < cells.size(); i++) {
            if (i < cells.size() - 1) {
                verfityCode.append(cells.get(i).getText().toString() + "  ");
            } else {
                verfityCode.append(cells.get(i).getText().toString());
            }
        }
        return verfityCode.toString();
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true keeps touches from reaching the cells, so a tap can't focus a cell out of
        // step with focusIndex.
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The keyboard is requested for the cell at focusIndex, not the touched spot.
        imm.showSoftInput(cells.get(focusIndex),InputMethodManager.SHOW_IMPLICIT);

        return false;
    }


    @Override
    public void onSkinChanged(SkinResources resources) {
        // Only a non-null skin drawable replaces the background, so a skin lacking it keeps the
        // current one.
        Drawable codeEdit = resources.getDrawable("skin_shape_code_edit");
        if(codeEdit != null){
            cellBackground = codeEdit;
            refreshCellStyle();
            invalidate();
        }

    }}
