/*
 * Keeps two lists in step: members, row for row with the adapter, and checkedMembers, the current
 * choice, which survives type switches and reloads. showChecks copies that set onto the ListView's
 * check marks after every change. In single mode a tap reports at once. In multi mode taps only
 * change the set until ok is pressed. setMembers may report the user's own member by default when
 * nothing is checked yet.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MemberManageActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Bottom dialog listing members. In TYPE_SINGLE_MEMBER a tap reports that member alone and
 * dismisses; in TYPE_MULTI_MEMBER taps check members and "确定" reports the checked ones. The
 * switch changes the type, and "成员管理" opens MemberManageActivity.
 */
public class MemberSelectDialog extends PictureTakerDialog implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    public interface OnMembersSelectListener {

        void onMembersSelected(Set<Member> members);
    }

    private final OnMembersSelectListener listener;
    private final ListView listView;
    private final ArrayAdapter<String> adapter;
    /**
     * Index i here is row i in the adapter, which lets onItemClick turn a position into a Member.
     */
    private final List<Member> members = new ArrayList<>();
    /**
     * Membership uses Member's equals and hashCode; checked members missing from the current list
     * stay in the set but mark no row.
     */
    private final Set<Member> checkedMembers = new HashSet<>();
    private String type;

    public MemberSelectDialog(Context context, OnMembersSelectListener listener, String type) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.dialog_member_select);
        listView = (ListView) findViewById(R.id.member_list);
        // The multiple-choice row layout is used in both modes; whether one or several rows stay
        // checked comes from the ListView's choice mode.
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        findViewById(R.id.switch_type).setOnClickListener(this);
        findViewById(R.id.member_manage).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        setType(type);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
        boolean multi = "TYPE_MULTI_MEMBER".equals(type);
        listView.setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        findViewById(R.id.ok).setVisibility(multi ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.switch_type)).setText(multi ? R.string.dialogs_member_single : R.string.dialogs_member_multi);
        // Re-applies the checked set under the new choice mode, so switching type keeps the choice
        // visible.
        showChecks();
    }

    /**
     * The set is copied in. Call this before setMembers so the default member is not added to a
     * choice that already exists.
     */
    public void setCheckedMembers(Set<Member> members) {
        checkedMembers.clear();
        checkedMembers.addAll(members);
        showChecks();
    }

    public void setMembers(List<Member> list) {
        members.clear();
        members.addAll(list);
        adapter.clear();
        for (Member member : list) {
            adapter.add(member.getName());
            // A charge without members takes the user's own member (我), as its label shows.
            if (checkedMembers.isEmpty() && member.getMemberId().equals(JZApp.getCurrentUserId() + "-0")) {
                checkedMembers.add(member);
                listener.onMembersSelected(Collections.singleton(member));
            }
        }
        showChecks();
    }

    /**
     * Clears every check first, so rows no longer in the set lose their mark, then checks each row
     * whose member is in the set.
     */
    private void showChecks() {
        listView.clearChoices();
        for (int i = 0; i < members.size(); i++) {
            if (checkedMembers.contains(members.get(i))) {
                listView.setItemChecked(i, true);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Member member = members.get(position);
        if ("TYPE_MULTI_MEMBER".equals(type)) {
            // remove returns false when the member was not checked, so one tap toggles it; the
            // ListView toggles the row's mark on its own in multiple mode.
            if (!checkedMembers.remove(member)) {
                checkedMembers.add(member);
            }
            return;
        }
        // Single mode replaces the whole choice with the tapped member, so a later switch to multi
        // mode starts from it.
        checkedMembers.clear();
        checkedMembers.add(member);
        listener.onMembersSelected(Collections.singleton(member));
        dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.switch_type:
                setType("TYPE_MULTI_MEMBER".equals(type) ? "TYPE_SINGLE_MEMBER" : "TYPE_MULTI_MEMBER");
                break;
            case R.id.member_manage:
                getContext().startActivity(new Intent(getContext(), MemberManageActivity.class));
                break;
            case R.id.ok:
                // A copy is passed so later taps do not change the set the listener kept; it can
                // be empty if every member was unchecked.
                listener.onMembersSelected(new HashSet<>(checkedMembers));
                dismiss();
                break;
        }
    }
}
