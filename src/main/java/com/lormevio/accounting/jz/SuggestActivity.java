/*
 * Sends user feedback to the server. The send button reads the content and an optional contact,
 * refuses empty content with a toast, and otherwise posts both with the user id through the IO
 * scheduler transformer. A loading state is shown while the request runs.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.net.ApiResponse;

/**
 * Suggestions and complaints to the app's makers: a text and a contact, sent to the server; an
 * empty text is refused.
 */
public class SuggestActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.main_suggest);
        findViewById(R.id.suggest_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        String content = ((EditText) findViewById(R.id.suggest_content)).getText().toString().trim();
        // The content was trimmed, so text made only of whitespace counts as empty. The contact is
        // not checked and may be sent empty.
        if (TextUtils.isEmpty(content)) {
            showToast(R.string.suggest_empty);
            return;
        }
        String contact = ((EditText) findViewById(R.id.suggest_contact)).getText().toString().trim();
        showLoading();
        addDisposable(JZApp.getJzNetApi().sendSuggestion(JZApp.getCurrentUser().getUserId(), content, contact)
                .compose(JZApp.<ApiResponse<Object>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<Object>>() {
                    @Override
                    public void accept(ApiResponse<Object> response) throws Exception {
                        hideLoading();
                        // The server's message is shown on success and on failure alike. Only
                        // success closes the screen, so after a failed send the typed text stays
                        // for another try. Network errors go to the base class's handler.
                        showToast(response.getMessage());
                        if (response.isSuccess()) {
                            finish();
                        }
                    }
                }, onNetworkError()));
    }
}
