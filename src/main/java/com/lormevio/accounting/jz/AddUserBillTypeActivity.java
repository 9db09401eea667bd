/*
 * One form both adds and edits a category of the current book. The passed UserBillType decides the
 * mode: with none, a new one is built with a random id, the current user, the current book and the
 * kind from the intent. The icon grid and save share iconIndex, which indexes both the icon and
 * colour arrays. Save writes through the scheduler off the main thread; on success it posts the
 * event, returns the category, asks for a delayed sync and closes.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.event.UserBillTypeEvent;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.MoneyUtils;

import java.util.Arrays;
import java.util.UUID;

/**
 * Adds a category of a kind to the current book, or renames one, with an icon and colour from the
 * set the default categories use. Saving returns the category under "RESULT_USER_BILL" and posts
 * UserBillTypeEvent: 0 for a new one, 1 for a changed one.
 */
public class AddUserBillTypeActivity extends BaseActivity {

    private static final String EXTRA_BILL_KIND = "PARAM_BILL_KIND";
    private static final String EXTRA_USER_BILL = "PARAM_USER_BILL";

    /**
     * The edited category from the intent, or a new one built in onCreate; save fills in this same
     * object and hands it back.
     */
    private UserBillType billType;
    /**
     * Chooses the title and the event code: 0 when adding, 1 when editing.
     */
    private boolean adding;
    private String[] icons;
    private String[] colors;
    /**
     * Index of the picked icon, used for both icons and colors, so colors needs at least as many
     * entries as icons.
     */
    private int iconIndex;

    public static Intent getAddIntent(Context context, int billKind) {
        Intent intent = new Intent(context, AddUserBillTypeActivity.class);
        intent.putExtra(EXTRA_BILL_KIND, billKind);
        return intent;
    }

    public static Intent getEditIntent(Context context, UserBillType billType) {
        Intent intent = new Intent(context, AddUserBillTypeActivity.class);
        // The kind comes from the category itself, so an edit keeps its kind.
        intent.putExtra(EXTRA_BILL_KIND, billType.getType());
        intent.putExtra(EXTRA_USER_BILL, billType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user_bill_type);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Null for an add intent, which carries no category; that null is what turns on adding.
        billType = getIntent().getParcelableExtra(EXTRA_USER_BILL);
        adding = billType == null;
        setTitle(adding ? R.string.record_add_user_bill_type : R.string.record_edit_user_bill_type);
        if (adding) {
            billType = new UserBillType();
            billType.setBillId(UUID.randomUUID().toString());
            billType.setUserId(JZApp.getCurrentUserId());
            billType.setBooksId(JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId());
            // A missing kind extra falls back to 0.
            billType.setType(getIntent().getIntExtra(EXTRA_BILL_KIND, 0));
        }
        final EditText nameView = (EditText) findViewById(R.id.bill_type_name);
        nameView.setText(billType.getName());
        icons = getResources().getStringArray(R.array.record_bill_type_icons);
        colors = getResources().getStringArray(R.array.record_bill_type_colors);
        // indexOf gives -1 for an icon not in the list or a null icon, as a new category has; max
        // turns that into 0, the first icon.
        iconIndex = Math.max(0, Arrays.asList(icons).indexOf(billType.getIcon()));
        final GridView iconGrid = (GridView) findViewById(R.id.bill_type_icons);
        iconGrid.setAdapter(new IconAdapter());
        iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Redraws the grid so the filled circle moves to the tapped icon.
                iconIndex = position;
                ((BaseAdapter) iconGrid.getAdapter()).notifyDataSetChanged();
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(nameView.getText().toString().trim());
            }
        });
    }

    private void save(String name) {
        if (TextUtils.isEmpty(name)) {
            showToast("请输入类别名称");
            return;
        }
        billType.setName(name);
        // Icon and colour are read at the same index, so each icon keeps its own colour.
        billType.setIcon(icons[iconIndex]);
        billType.setColor(colors[iconIndex]);
        addDisposable(DaoProvider.getInstance().getScheduler().saveBillType(this, billType)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) throws Exception {
                        // The event goes out before the result is set and the screen closes; 0
                        // means added, 1 means changed.
                        JZApp.getEBus().post(new UserBillTypeEvent(adding ? 0 : 1, billType));
                        Intent data = new Intent();
                        data.putExtra("RESULT_USER_BILL", billType);
                        setResult(RESULT_OK, data);
                        JZApp.doDelaySync();
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The screen stays open after a failed save; the name and icon are kept
                        // for another try.
                        logger.error("save bill type failed", throwable);
                        showToast("保存失败");
                    }
                }));
    }

    /**
     * The icons to pick from, each in its colour; the picked one on a filled circle.
     */
    private class IconAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return icons.length;
        }

        @Override
        public Object getItem(int position) {
            return icons[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled view; the cast holds because this adapter only ever returns
            // JZImageView.
            JZImageView icon = convertView == null ? new JZImageView(AddUserBillTypeActivity.this) : (JZImageView) convertView;
            icon.setMinimumHeight(MoneyUtils.dip2px(AddUserBillTypeActivity.this, 48));
            JZImageView.ImageStateBuilder state = new JZImageView.ImageStateBuilder().icon(icons[position])
                    .imageColor(colors[position]);
            // Only the picked position gets a fill of its own colour; the others show the bare
            // tinted icon.
            icon.setImageState(position == iconIndex ? state.fillColor(colors[position]) : state);
            return icon;
        }
    }
}
