/*
 * Renders one service page. From the shared results array it takes the element at pageIndex, reads
 * its "positions" list, and on a worker thread splits it into ad templates (type 1) and pager
 * positions (type 2), each ordered by its order field. Templates are filtered by AdManager and
 * shown in the page's AdView. The type 2 positions are kept for the first AdReadyEvent, which
 * builds an AdPagerView from them. setPageData and onCreateView can both start loadAds, and the
 * result is applied only once the view exists; empty positions or a failure post RefreshEvent.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdManager;
import com.lormevio.accounting.ad.adview.AdPagerView;
import com.lormevio.accounting.ad.template.AdPosition;
import com.lormevio.accounting.ad.template.AdTemplate;
import com.lormevio.accounting.ad.view.AdView;
import com.lormevio.accounting.event.AdReadyEvent;
import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.util.Logger;
import com.jsoniter.any.Any;
import com.jsoniter.spi.TypeLiteral;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ServicePagerFragment extends BaseFragment {
    /**
     * Holds the whole results array shared by all pages; pageIndex picks this page's element.
     */
    private Any pageData;

    private View pageView;

    private int pageIndex;

    /**
     * Type 2 positions from the last applied load; null until a load result reaches the main
     * thread.
     */
    private List<AdPosition> adPositions;

    /**
     * Starts loading right away, which can happen before onCreateView. In that case the result
     * handler returns early because pageView is null, and onCreateView loads again.
     */
    public void setPageData(Any pageData, int pageIndex) {
        this.pageData = pageData;
        this.pageIndex = pageIndex;
        loadAds();
    }

    public Any getPageData() {
        return pageData;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        pageView = inflater.inflate(R.layout.fragment_service_pager, container, false);

        final AdView adView = (AdView) pageView.findViewById(R.id.ad_view);
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            // Per-view counter: only the first AdReadyEvent adds a pager view, and later ones are
            // counted and ignored.
            int count = 0;

            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof AdReadyEvent) {
                    count++;
                    if (count > 1) return;
                    AdPagerView pagerView = new AdPagerView(getActivity());
                    pagerView.setAdPos("service");
                    pagerView.loadPages(adPositions);
                    adView.addAdView(pagerView);
                }
            }
        }));

        // Reloads only when setPageData ran earlier; otherwise setPageData starts the load later.
        if (pageData != null) {
            loadAds();
        }

        return pageView;
    }

    /**
     * Requires pageData to be set and to hold an element at pageIndex. The work runs through
     * workerIOThreadChange and the result is applied on the handler side.
     */
    public void loadAds() {
        Observable.create(new ObservableOnSubscribe<Pair<List<AdTemplate>, List<AdPosition>>>() {
            @Override
            public void subscribe(ObservableEmitter<Pair<List<AdTemplate>, List<AdPosition>>> e) throws Exception {
                Any pageData = getPageData();
                List<AdPosition> adPositions = pageData.get(pageIndex)
                        .get("positions")
                        .as(new TypeLiteral<List<AdPosition>>() {
                        });

                // A missing or empty list posts RefreshEvent and emits nothing, so the AdView is
                // left unchanged.
                if (adPositions == null || adPositions.isEmpty()) {
                    JZApp.getEBus().post(new RefreshEvent());
                    return;
                }

                Collections.sort(adPositions, new Comparator<AdPosition>() {
                    @Override
                    public int compare(AdPosition o1, AdPosition o2) {
                        // Sorts ascending by order; for example, orders 3, 1, 2 become 1, 2, 3.
                        return o1.getOrder() - o2.getOrder();
                    }
                });
                List<AdTemplate> adTemplates = new ArrayList<>();
                List<AdPosition> pagePositions = new ArrayList<>();
                for (AdPosition position : adPositions) {
                    // Positions of any type other than 1 or 2 are dropped.
                    if (position.getType() == 1) {
                        List<AdTemplate> templates = position.getTemplates();
                        if (templates != null) {
                            Collections.sort(templates, new Comparator<AdTemplate>() {
                                @Override
                                public int compare(AdTemplate o1, AdTemplate o2) {
                                    return o1.getTemplateOrder() - o2.getTemplateOrder();
                                }
                            });
                            // Each position's templates are sorted by templateOrder and appended
                            // in position order, so the flat list groups templates by position.
                            adTemplates.addAll(templates);
                        }
                    } else if (position.getType() == 2) {
                        pagePositions.add(position);
                    }
                }
                // Filters the template list in place under the "service" key before it is emitted.
                AdManager.filterAds(adTemplates, "service");
                e.onNext(Pair.create(adTemplates, pagePositions));
                e.onComplete();
            }
        }).compose(JZApp.workerIOThreadChange()).subscribe(new Consumer<Pair<List<AdTemplate>, List<AdPosition>>>() {
            @Override
            public void accept(Pair<List<AdTemplate>, List<AdPosition>> pair) throws Exception {
                handleResult(pair);
            }

            public void handleResult(Pair<List<AdTemplate>, List<AdPosition>> pair) throws Exception {
                // A result that arrives before onCreateView is dropped; onCreateView loads again
                // because pageData is already set.
                if (pageView == null) return;
                List<AdTemplate> adTemplates = pair.first;
                AdView adView = (AdView) pageView.findViewById(R.id.ad_view);
                adView.showAds(adTemplates, "service");
                adPositions = pair.second;
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                handleError(throwable);
            }

            // Logs the failure and posts RefreshEvent, which ServiceFragment turns into its empty
            // state.
            public void handleError(Throwable throwable) throws Exception {
                new Logger(getClass().getName()).d("resolve data failed->", throwable);
                JZApp.getEBus().post(new RefreshEvent());
            }
        });
    }
}
