/*
 * Shows a bottom dialog that lists expense projects, with one extra "add project" row at the end
 * of the list. Clicks on a row, and calls to setData and selectProject, all go through
 * selectPosition. That method either opens AddProjectActivity for the extra row, or stores the
 * selection in ProjectAdapter, reports it to OnProjectSelectListener and dismisses the dialog. The
 * dialog keeps its own copy of the project list for getProjects, while the adapter holds the list
 * it displays. After data is loaded or the dialog is shown, the root view's height is capped at a
 * dimension resource.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.jz.AddProjectActivity;
import com.lormevio.accounting.jz.EPManageActivity;
import com.lormevio.accounting.util.AnalyticsUtils;
import com.lormevio.accounting.util.DateUtil;
import com.skin.core.SkinManager;

import java.util.ArrayList;
import java.util.List;

public class ExpenseProjectDialog extends PictureTakerDialog implements View.OnClickListener {

    /**
     * Shows one row per project plus a trailing add row. The selection is held as an index into
     * items.
     */
    private static class ProjectAdapter extends RecyclerView.Adapter<ProjectAdapter.ProjectViewHolder> {

        private final Context context;
        private List<ExpenseProject> items = new ArrayList<>();
        private final AdapterView.OnItemClickListener itemClickListener;
        /**
         * Both text colors are read from the skin once, when the adapter is built, not on each
         * bind.
         */
        private final int primaryTextColor = SkinManager.getInstance().getSkinResources().getColor("skin_color_text_primary");
        private final int secondTextColor = SkinManager.getInstance().getSkinResources().getColor("skin_color_text_second");
        /**
         * A value of -1 means nothing is selected. getSelectedProject maps any index outside items
         * to null.
         */
        private int selectedIndex = -1;

        public ProjectAdapter(Context context, AdapterView.OnItemClickListener listener) {
            this.itemClickListener = listener;
            this.context = context;
        }

        public void setSelectedIndex(int index) {
            this.selectedIndex = index;
            notifyDataSetChanged();
        }

        public ExpenseProject getSelectedProject() {
            return selectedIndex < 0 || selectedIndex >= items.size() ? null : items.get(selectedIndex);
        }

        /**
         * Copies the entries into the adapter's own list, so the caller's list can change later
         * without affecting the rows. Passing null leaves the list empty.
         */
        public void setItems(List<ExpenseProject> list) {
            items.clear();
            if (list != null)
                items.addAll(list);

            notifyDataSetChanged();
        }

        public List<ExpenseProject> getItems() {
            return items;
        }


        /**
         * The row click passes holder.getAdapterPosition(), read at click time, to the listener
         * with a null AdapterView. The position therefore matches the row's current place even
         * after the holder is rebound.
         */
        public ProjectViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.item_expense_item, parent, false);
            final ProjectViewHolder holder = new ProjectViewHolder(itemView);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(null, v,
                                holder.getAdapterPosition(), holder.getItemId());
                }
            });

            return holder;
        }

        /**
         * A position equal to items.size() is the trailing add row. With 3 projects, positions 0
         * to 2 bind projects and position 3 binds the add row. Both branches set every view they
         * touch, because a recycled holder may have been bound in the other mode before.
         */
        public void bindHolder(ProjectViewHolder holder, int position) {
            final int size = items.size();
            if (position == size) {
                holder.dateView.setVisibility(View.GONE);
                holder.nameView.setText("添加项目");
                holder.dividerView.setVisibility(View.GONE);
                holder.nameView.setTextColor(secondTextColor);
                holder.checkView.setVisibility(View.INVISIBLE);
                holder.iconView.setImageResource(R.drawable.ic_add);
                return;
            }

            holder.iconView.setImageResource(R.drawable.ft_baoxiao);
            ExpenseProject item = items.get(position);
            holder.nameView.setText(item.getpName());
            holder.nameView.setTextColor(primaryTextColor);
            holder.checkView.setVisibility(position == selectedIndex ? View.VISIBLE : View.GONE);
            holder.dividerView.setVisibility(View.VISIBLE);
            holder.dateView.setVisibility(View.VISIBLE);
            // The date is passed through DateUtil.formatDate, and a fixed suffix is appended.
            holder.dateView.setText(DateUtil.formatDate(item.getpDate()) + "立项");

        }

        @Override
        public ProjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ProjectViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            // The +1 is the add row, so an empty project list still shows one row.
            return items.size() + 1;
        }

        static class ProjectViewHolder extends RecyclerView.ViewHolder {

            TextView dateView;
            View dividerView;
            ImageView checkView;
            TextView nameView;
            ImageView iconView;

            public ProjectViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.tv_name);
                checkView = (ImageView) itemView.findViewById(R.id.iv_check);
                iconView = (ImageView) itemView.findViewById(R.id.icon);
                dividerView = itemView.findViewById(R.id.bottom_div);
                dateView = (TextView) itemView.findViewById(R.id.date_p);
            }
        }
    }

    public interface OnProjectSelectListener {

        void onProjectSelected(ExpenseProject project);
    }

    private OnProjectSelectListener listener;
    private ProjectAdapter projectAdapter;
    /**
     * The cap is in pixels, read from R.dimen.bottom_dialog_max_height. updateHeight compares it
     * with the measured root height.
     */
    private int dialogMaxHeight;
    private View rootView;
    /**
     * This is a separate copy from the adapter's items. getProjects reads from it.
     */
    private List<ExpenseProject> projects = new ArrayList<>();

    public ExpenseProjectDialog(Context context, OnProjectSelectListener listener) {
        super(context);

        setContentView(R.layout.dialog_expense_pj);
        this.listener = listener;
        initViews(context);
    }

    private void initViews(Context context) {
        dialogMaxHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.bottom_dialog_max_height);

        rootView = findViewById(R.id.rootview);

        RecyclerView rvProject = (RecyclerView) findViewById(R.id.rv_project);
        rvProject.setLayoutManager(new LinearLayoutManager(context));
        // A row click does not dismiss here. Dismissal, if any, happens inside selectPosition.
        projectAdapter = new ProjectAdapter(context, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectPosition(position);
            }
        });

        rvProject.setAdapter(projectAdapter);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.ll_edit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                // Cancel reports a null project to the listener before clearing the check mark and
                // closing.
                if (listener != null)
                    listener.onProjectSelected(null);
                projectAdapter.setSelectedIndex(-1);
                dismiss();
                break;
            case R.id.ll_edit:
                AnalyticsUtils.onEvent(getContext(), "project_manager", "添加报销-项目管理");
                // Opens the management screen and leaves this dialog open.
                getContext().startActivity(new Intent(getContext(), EPManageActivity.class));
                break;
        }
    }

    public List<ExpenseProject> getProjects() {
        // Returns null rather than an empty list when no projects were loaded.
        return projects.size() == 0 ? null : projects;
    }

    /**
     * items must be non-null, because addAll on a null list throws. The selection is applied after
     * the adapter has the new rows. Because selectProject ends in selectPosition, a set listener
     * is notified and the dialog is dismissed as part of this call.
     */
    public void setData(List<ExpenseProject> items, ExpenseProject selected) {
        this.projects.clear();
        this.projects.addAll(items);
        projectAdapter.setItems(items);
        selectProject(selected);
        updateHeight();
    }

    /**
     * @return 是否找到
     */
    public boolean selectProject(ExpenseProject selected) {
        // Every path ends in selectPosition. So the listener hears either the matched project or
        // null, and when a listener is set, the dialog is dismissed either way.
        if (selected == null){
            projectAdapter.setSelectedIndex(-1);
            selectPosition(-1);
            return false;
        }

        List<ExpenseProject> items = projectAdapter.getItems();
        if (items == null || items.size() == 0){
            projectAdapter.setSelectedIndex(-1);
            selectPosition(-1);
            return false;
        }
        // The bound getItemCount() - 1 equals items.size(), so the add row is never compared.
        // Matching uses pid through TextUtils.equals, which also treats two null pids as equal.
        for (int i = 0; i < projectAdapter.getItemCount() - 1; i++) {
            ExpenseProject item = items.get(i);
            if (TextUtils.equals(selected.getPid(), item.getPid())) {
                projectAdapter.setSelectedIndex(i);
                selectPosition(i);
                return true;
            }
        }

        projectAdapter.setSelectedIndex(-1);
        selectPosition(-1);
        return false;
    }

    private void selectPosition(int position) {
        // The last position, items.size(), is the add row. For that row it opens
        // AddProjectActivity and returns without changing the selection or dismissing. A position
        // of -1 never equals it, even for an empty list (0 != -1).
        if (position == projectAdapter.getItemCount() - 1) {
            getContext().startActivity(new Intent(getContext(), AddProjectActivity.class));
            return;
        }
        projectAdapter.setSelectedIndex(position);
        ExpenseProject selected = projectAdapter.getSelectedProject();

        // Without a listener, the selection is only shown and the dialog stays open.
        if (listener != null) {
            listener.onProjectSelected(selected);
            dismiss();
        }
    }

    @Override
    public void show() {
        super.show();
        updateHeight();
    }

    private void updateHeight() {
        // The work is posted so it runs after layout and getHeight() is the measured value. With a
        // cap of 600 px, a height of 800 sets 600 and a height of 400 sets WRAP_CONTENT. A height
        // of exactly 600 returns early, so no layout change is made.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
                if (rootView.getHeight() > dialogMaxHeight)
                    layoutParams.height = dialogMaxHeight;
                else if (rootView.getHeight() == dialogMaxHeight)
                    return;
                else
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                rootView.setLayoutParams(layoutParams);
            }
        });

    }
}
