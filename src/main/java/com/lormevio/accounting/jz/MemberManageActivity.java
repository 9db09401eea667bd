/*
 * Lists the current user's members in a RecyclerView and switches the adapter between mode 0 and
 * edit mode 1, with the member_edit label changing to match. Members are loaded through the DAO
 * sequencer on creation. They are loaded again when the bus reports an account book change or a
 * member change that carries a member. Leaving edit mode by the button or by back press posts
 * MemberChangeEvent(4). onStop resets the mode and label without posting anything.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MemberAdapter;
import com.lormevio.accounting.event.AccountBookChangeEvent;
import com.lormevio.accounting.event.MemberChangeEvent;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.util.Logger;

import java.util.List;

public class MemberManageActivity extends BaseActivity implements View.OnClickListener {
    private MemberAdapter memberAdapter;
    private Logger logger = new Logger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_manage);
        // initViews must run first, because the load callback and every handler use memberAdapter.
        initViews();
        loadMembers();
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) {
                if (event instanceof AccountBookChangeEvent) {
                    loadMembers();
                } else if (event instanceof MemberChangeEvent) {
                    MemberChangeEvent changeEvent = (MemberChangeEvent) event;
                    // A member change without a member reloads nothing but can still change the
                    // label below.
                    if (changeEvent.member != null) {
                        loadMembers();
                    }
                    // Type 3 only switches the label to the done text; the adapter mode is not
                    // changed here.
                    if (changeEvent.type == 3) {
                        ((TextView) findViewById(R.id.member_edit)).setText("完成");
                    }
                }
            }
        }));
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.member_edit).setOnClickListener(this);
        RecyclerView memberList = findViewById(R.id.member_list);
        memberAdapter = new MemberAdapter(memberList);
        memberList.setLayoutManager(new LinearLayoutManager(this));
        memberList.setAdapter(memberAdapter);
    }

    @Override
    public void onBackPressed() {
        // In edit mode back leaves edit mode (mode 0, second argument -1) and notifies listeners
        // instead of closing the activity.
        if (memberAdapter.getMode() == 1) {
            memberAdapter.setMode(0, -1);
            JZApp.getEBus().post(new MemberChangeEvent(4));
            ((TextView) findViewById(R.id.member_edit)).setText("编辑");
        } else {
            super.onBackPressed();
        }
    }

    private void loadMembers() {
        // Loads for the current user id on the threads chosen by workerSThreadChange; each result
        // replaces the adapter data through setData(members, false).
        addDisposable(DaoProvider.getInstance().getSequencer().getMembers(this, JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<Member>>() {
                    @Override
                    public void accept(List<Member> members) throws Exception {
                        onMembersLoaded(members);
                    }

                    private void onMembersLoaded(List<Member> members) throws Exception {
                        memberAdapter.setData(members, false);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onLoadFailed(throwable);
                    }

                    // On failure the list keeps its old data, a toast shows the error message and
                    // the error is logged.
                    private void onLoadFailed(Throwable e) throws Exception {
                        showToast("读取成员列表失败！" + e.getMessage());
                        logger.d("loadMemberList failed!", e);
                    }
                }));
    }

    @Override
    protected void onStop() {
        // Leaving the screen drops edit mode, so it reopens in mode 0; unlike the button and back
        // paths, no MemberChangeEvent is posted here.
        super.onStop();
        ((TextView) findViewById(R.id.member_edit)).setText("编辑");
        memberAdapter.setMode(0, -1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.member_edit:
                TextView editView = (TextView) v;
                // Toggles between modes: from edit mode it returns to mode 0 and posts event 4;
                // from any other mode it enters edit mode 1.
                if (memberAdapter.getMode() == 1) {
                    editView.setText("编辑");
                    memberAdapter.setMode(0, -1);
                    JZApp.getEBus().post(new MemberChangeEvent(4));
                } else {
                    memberAdapter.setMode(1, -1);
                    editView.setText("完成");
                }
                break;
        }
    }
}
