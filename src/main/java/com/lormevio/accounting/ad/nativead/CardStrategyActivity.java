/*
 * Loads the "cardStrategy" ads once in onCreate and hands the result to the AdView from the
 * layout. The loading Observable goes through workerSIOThreadChange before subscribing, and the
 * subscription is passed to addDisposable. A success fills the ad view; a failure leaves it as
 * inflated and shows a hint.
 */
package com.lormevio.accounting.ad.nativead;

import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdManager;
import com.lormevio.accounting.ad.template.AdTemplate;
import com.lormevio.accounting.ad.view.AdView;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.Result;

import java.util.List;

/**
 * The credit card guide that an ad opens: the ads of the "cardStrategy" position, each of which
 * opens its page.
 */
public class CardStrategyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_strategy);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.fund_card_strategy);
        // Declared final so that the success consumer can reach it.
        final AdView adView = (AdView) findViewById(R.id.ad_view);
        addDisposable(AdManager.loadAds("cardStrategy")
                .compose(JZApp.<Result<List<AdTemplate>>>workerSIOThreadChange())
                .subscribe(new Consumer<Result<List<AdTemplate>>>() {
                    @Override
                    public void accept(Result<List<AdTemplate>> result) throws Exception {
                        // The list from result.get() is passed on as it is; if it is null, showAds
                        // clears the templates and still posts AdReadyEvent.
                        adView.showAds(result.get(), "cardStrategy");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The failure is logged with its cause before the timeout hint is shown.
                        log.d("load card strategy failed", throwable);
                        showToast(R.string.timeout_hint);
                    }
                }));
    }
}
