/*
 * Shows a paged message list. Loads come from the server when the network is up, or from local
 * storage for page 1 when it is down, and each passes the stored latest message aid. A page-1
 * result replaces the adapter data and saves its first aid and the total page count; later pages
 * are appended. EndlessScrollListener asks for the next page once the last item is visible, and on
 * a failed later page loadFailed rolls its page back. Each load also fetches the read message ids
 * for the adapter.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MessageAdapter;
import com.lormevio.accounting.net.data.MessageListResponse;
import com.lormevio.accounting.util.MessageManager;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.SpUtils;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Set;

public class MessageListActivity extends BaseActivity {
    private MessageAdapter messageAdapter;
    /**
     * Total pages from the last page-1 response; it is 0 until that response arrives, which stops
     * any further pages from being requested.
     */
    private int pageCount;
    private MessageManager messageManager = MessageManager.getInstance();
    private EndlessScrollListener scrollListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        initViews();
        // "0" is passed when no aid has been stored yet.
        String lastMsgAid = SpUtils.getString(this, "SP_LATEST_MESSAGE_AID", "0");
        loadMessages(lastMsgAid, 1);
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        RecyclerView messageList = findViewById(R.id.message_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        messageList.setLayoutManager(layoutManager);
        messageList.setHasFixedSize(true);
        messageAdapter = new MessageAdapter(this);
        messageList.setAdapter(messageAdapter);
        messageList.addOnScrollListener(scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public boolean onLoadMore(int page) {
                // When offline, a toast is shown and false is returned, so the listener keeps its
                // page and asks again on a later scroll.
                if (!MoneyUtils.isNetworkAvailable(getContext())) {
                    showToast("断网啦！请检查您的网络状况...");
                } else if (page <= pageCount) {
                    String lastMsgAid = SpUtils.getString(MessageListActivity.this, "SP_LATEST_MESSAGE_AID", "0");
                    loadMessages(lastMsgAid, page + 1);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cast to Object picks Picasso's cancelTag(Object) to drop image requests tagged for
        // the adapter.
        Picasso.with(this).cancelTag((Object) "MessageListAdapter");
    }

    private void loadMessages(String lastMsgAid, final int page) {
        Single messageList;
        if (!MoneyUtils.isNetworkAvailable(this)) {
            // Offline, only page 1 can be served, from local messages; a later page returns here
            // with a toast and shows no loading dialog.
            if (page > 1) {
                showToast("断网啦！请检查您的网络状况...");
                return;
            }
            messageList = messageManager.getLocalMessages(this);
        } else {
            messageList = messageManager.loadMessages(this, lastMsgAid, page);
        }
        // The dialog is dismissed by both the success and the error handler.
        showLoadingDialog();
        addDisposable(messageList.compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<MessageListResponse>() {
                    @Override
                    public void accept(MessageListResponse messageListResponse) throws Exception {
                        onMessagesLoaded(messageListResponse);
                    }

                    private void onMessagesLoaded(MessageListResponse messageListResponse) {
                        dismissLoadingDialog();
                        if (page == 1) {
                            List<MessageListResponse.MessageItem> messageList = messageListResponse.getData().getMessages();
                            // The first message's aid becomes the stored latest aid, and later
                            // requests pass it back; an empty page 1 leaves the stored aid as it
                            // was.
                            if (messageList.size() > 0) {
                                int id = messageList.get(0).getAid();
                                SpUtils.putString(getContext(), "SP_LATEST_MESSAGE_AID", String.valueOf(id));
                            }
                            pageCount = messageListResponse.getTotalPage();
                            List<MessageListResponse.MessageItem> messageItems = messageListResponse.getData().getMessages();
                            messageAdapter.setData(messageItems);
                        } else {
                            messageAdapter.addData(messageListResponse.getData().getMessages());
                        }
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onLoadError(throwable);
                    }

                    // On error the list is left unchanged, the dialog is dismissed and the
                    // failure logged; a later page is asked for again on the next scroll to the end.
                    private void onLoadError(Throwable throwable) {
                        dismissLoadingDialog();
                        // Only later pages roll the listener back; a failed page 1 is not retried
                        // here.
                        if (page > 1) {
                            scrollListener.loadFailed();
                        }
                        log.d("get messageList failed->", throwable);
                    }
                }));
        // Read ids are fetched on every load, whether the messages succeed or not, and each
        // emitted set is handed to the adapter.
        addDisposable(messageManager.getReadMessageIds(this).compose(JZApp.workerThreadChange()).forEach(new Consumer<Set<String>>() {
            @Override
            public void accept(Set<String> strings) throws Exception {
                onReadIdsLoaded(strings);
            }

            private void onReadIdsLoaded(Set<String> readIds) throws Exception {
                messageAdapter.setReadIds(readIds);
            }
        }));
    }

    abstract static class EndlessScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Highest page requested so far; it starts at 1 to stand for the initial load started in
         * onCreate.
         */
        private int currentPage = 1;
        private int previousTotal = 0; // The total number of items in the dataset after the last load
        /**
         * Starts true so the initial load is awaited; the first scroll that sees more items than
         * previousTotal clears it.
         */
        private boolean loading = true; // True if we are still waiting for the last set of data to load.
        private LinearLayoutManager layoutManager;

        EndlessScrollListener(LinearLayoutManager layoutManager) {
            this.layoutManager = layoutManager;
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            super.onScrolled(view, dx, dy);
            int totalItemCount = layoutManager.getItemCount();
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

            // While loading, a grown item count means the last load has finished.
            if (loading) {
                // Example: previousTotal is 0 and page 1 brings 20 items, so loading turns false
                // and previousTotal becomes 20; when item 19 is the last visible one, 19 + 1 == 20
                // triggers onLoadMore(1).
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }
            }

            // When not loading and the last item is visible, ask for the next page.
            if (!loading && lastVisibleItem + 1 == totalItemCount) {
                // The page advances and loading is set only when onLoadMore reports that a load
                // started; otherwise the next scroll to the end tries again.
                if (onLoadMore(currentPage)) {
                    currentPage++;
                    loading = true;
                }
            }
        }

        /**
         * Returns true if actually load more data.
         */
        public abstract boolean onLoadMore(int page);

        /**
         * The load last started failed: the next scroll to the end asks for the same page again.
         */
        void loadFailed() {
            // Undoes the increment from onScrolled; previousTotal stays put, since the failed load
            // added no items.
            currentPage--;
            loading = false;
        }
    }

}
