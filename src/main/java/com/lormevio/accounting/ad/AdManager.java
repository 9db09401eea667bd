package com.lormevio.accounting.ad;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.lormevio.accounting.BaseBuildInfo;
import com.lormevio.accounting.BuildDefaults;
import com.lormevio.accounting.ad.nativead.CardStrategyActivity;
import com.lormevio.accounting.ad.template.AdItem2;
import com.lormevio.accounting.ad.template.AdTemplate;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.Result;
import com.lormevio.accounting.jz.EndSummaryActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.WebActivity;
import com.jsoniter.JsonIterator;
import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.annotation.JsonWrapper;
import com.jsoniter.any.Any;
import com.jsoniter.output.JsonStream;
import com.jsoniter.spi.Config;
import com.jsoniter.spi.TypeLiteral;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdManager {
    /**
     * Package names of two map apps, tried in this order by openMapApp; each one is also set as
     * the target package of its launch intent.
     */
    private static final String BAIDU_MAP_PACKAGE = "com.baidu.BaiduMap";
    private static final String AMAP_PACKAGE = "com.autonavi.minimap";
    public static final String MAP_KEYWORD = "mapKeyword";
    public static final String MAP_LAT = "mapLat";
    public static final String MAP_LNG = "mapLng";

    /**
     * Emits zero, one or two lists: the cached one if the cache file decodes to a success, and the
     * network one if the network is available and the reply is a success; either list may be null
     * when filterAds leaves nothing. The file read and the getAdList call run inside subscribe,
     * and the call is awaited with blockingGet, so all of it blocks whichever thread subscribes.
     */
    public static Observable<Result<List<AdTemplate>>> loadAds(final String position) {
        final Context context = JZApp.getAppContext();
        //超过3天未活跃时不进行广告请求
        if (!BuildDefaults.crashReportingEnabled && MoneyUtils.getTimeSinceLastActive(context) > 3 * 24 * 3600 * 1000) {
            return Observable.just(Result.empty());
        }
        return Observable.create(new ObservableOnSubscribe<Result<List<AdTemplate>>>() {
            @Override
            public void subscribe(ObservableEmitter<Result<List<AdTemplate>>> emitter) throws Exception {
                String requestKey = buildRequestKey(position);
                ApiResponse<List<AdTemplate>> cachedResp = AdManager.readCachedAdData(context, position);
                if (cachedResp != null && cachedResp.isSuccess()) {
                    List<AdTemplate> templateList = AdManager.filterAds(cachedResp.getResults(), position);
                    if (templateList != null) {
                        // Ascending templateOrder, so a template with order 1 comes before one
                        // with order 3.
                        Collections.sort(templateList, new Comparator<AdTemplate>() {
                            @Override
                            public int compare(AdTemplate o1, AdTemplate o2) {
                                return o1.getTemplateOrder() - o2.getTemplateOrder();
                            }
                        });
                    }
                    emitter.onNext(Result.of(templateList));
                }
                if (MoneyUtils.isNetworkAvailable(JZApp.getAppContext())) {
                    ApiResponse<List<AdTemplate>> resp = JZApp.getJzNetApi().getAdList(position, requestKey)
                            .blockingGet();
                    if (resp != null && resp.isSuccess()) {
                        // The raw reply is cached before filterAds runs. A schedule that has not
                        // started yet therefore stays in the file and passes the filter on a later
                        // read, once its start time arrives. filterAds removes entries from resp's
                        // own list, so caching after it would store only what is valid right now.
                        AdManager.cacheAdData(JZApp.getAppContext(), resp, position);
                        List<AdTemplate> templateList = AdManager.filterAds(resp.getResults(), position);
                        if (templateList != null) {
                            Collections.sort(templateList, new Comparator<AdTemplate>() {
                                @Override
                                public int compare(AdTemplate o1, AdTemplate o2) {
                                    return o1.getTemplateOrder() - o2.getTemplateOrder();
                                }
                            });
                        }
                        emitter.onNext(Result.of(templateList));
                    }
                }
                // Completion is also reached when neither branch emitted, so a subscriber may see
                // onComplete with no value.
                emitter.onComplete();
            }
        });
    }

    /**
     * Joins the position, the literal 3.2.1 with any _dev removed, the channel and the device info
     * with hyphens; for position home the key starts home-android-3.2.1-. ServiceAdLoader builds
     * its key with this same method.
     */
    public static String buildRequestKey(String position) {
        Context context = JZApp.getAppContext();
        String sb = position + "-android-" + "3.2.1".replace("_dev", "") + "-" +
                MoneyUtils.getChannel(context) + "-" + MoneyUtils.getDeviceInfo(context);
        return sb;
    }

    /**
     * openAd and openAdFallback share handleAdUrl and differ only in which of the item's URLs they
     * pass.
     */
    public static void openAd(Context context, AdItem2 adItem) {
        handleAdUrl(context, adItem.getTitle(), adItem.getUrl(), adItem.getParams());
    }

    public static void openAdFallback(Context context, AdItem2 adItem) {
        handleAdUrl(context, adItem.getTitle(), adItem.getFallbackUrl(), adItem.getParams());
    }

    public static void handleAdUrl(Context context, String title, String url, Map<String, String> params) {
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("jz://")) {
                Uri uri = Uri.parse(url);
                if ("cardStrategy".equals(uri.getHost())) {
                    context.startActivity(new Intent(context, CardStrategyActivity.class));
                    return;
                }
                if ("map".equals(uri.getHost())) {
                    try {
                        // On a non-hierarchical URI, getQueryParameterNames throws; the catch lets
                        // the map launch go ahead with params as they were. A query value replaces
                        // any params entry with the same key, and a non-null params map passed in
                        // is changed in place.
                        Set<String> queryPars = uri.getQueryParameterNames();
                        if (queryPars.size() > 0) {
                            if (params == null) {
                                params = new HashMap<>(4);
                            }
                            for (String key : queryPars) {
                                params.put(key, uri.getQueryParameter(key));
                            }
                        }
                    } catch (Exception e) {
                    }
                    openMapApp(context, params);
                    return;
                }
                Intent intent = MoneyUtils.getIntentForUri(context, uri);
                if (intent != null) {
                    //传入的Context不为activity，需要加flag
                    if (context instanceof Activity) {
                        context.startActivity(intent);
                    } else {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                } else {
                    Log.e("AdManager", "can't open ad->" + url);
                }
                return;
            }
            String realUrl = MoneyUtils.normalizeUrl(url);
            // A registered user gets the summary screen. For an unregistered user, a login prompt
            // appears only when context is a MainActivity; from any other context the tap does
            // nothing.
            if ("https://ledger.example/app/bill/index.html".equals(realUrl)) {
                if (JZApp.getCurrentUser().isUserRegistered()) {
                    context.startActivity(
                            EndSummaryActivity.getStartIntent(context,
                                    "https://ledger.example/app/bill/index.html", "2017年账单"));
                } else if (context instanceof MainActivity) {
                    ((MainActivity) context).showLoginRequired("亲爱的用户，请登录后再查看2017年账单吧！");
                }
            } else {
                Intent webIntent = new Intent(context, WebActivity.class);
                // Each param is added after any query the normalized URL already has, so a URL
                // ending ?a=1 with params {b=2} becomes ?a=1&b=2.
                if (params != null && params.size() > 0) {
                    Uri uri = Uri.parse(realUrl);
                    Uri.Builder builder = uri.buildUpon();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        builder.appendQueryParameter(entry.getKey(), entry.getValue());
                    }
                    realUrl = builder.build().toString();
                }
                // The check runs on the URL after params are appended, so a param value containing
                // anniversary also sets the WEBPAGE_DRAW extra to the string true.
                if (realUrl.contains("anniversary")) {
                    webIntent.putExtra("WEBPAGE_DRAW", "true");
                }
                webIntent.putExtra("WEBPAGE_URL", realUrl);
                webIntent.putExtra("WEBPAGE_TITLE", title);
                context.startActivity(webIntent);
            }
        }
    }

    /**
     * Tries the first map package, then the second, then a web search page opened through
     * MoneyUtils.openUrl. When params is non-null, every branch first copies all params verbatim,
     * including the mapKeyword, mapLat and mapLng keys. It then adds the values again under the
     * names that target reads.
     */
    private static void openMapApp(Context context, Map<String, String> params) {
        if (isPackageInstalled(context, AMAP_PACKAGE)) {
            Uri.Builder builder = new Uri.Builder().scheme("androidamap").authority("poi");
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
                String mapword = params.get(MAP_KEYWORD);
                if (mapword != null) {
                    builder.appendQueryParameter("keywords", mapword);
                }
                // sourceApplication is added only when params is non-null, unlike the three fixed
                // parameters of the web branch.
                builder.appendQueryParameter("sourceApplication", "yyjz");
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(builder.build());
            intent.setPackage(AMAP_PACKAGE);
            context.startActivity(intent);
        } else if (isPackageInstalled(context, BAIDU_MAP_PACKAGE)) {
            Uri.Builder builder = new Uri.Builder().scheme("baidumap").authority("map").path("/place/search");
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
                String mapword = params.get(MAP_KEYWORD);
                if (mapword != null) {
                    builder.appendQueryParameter("query", mapword);
                }
                String latStr = params.get(MAP_LAT);
                String lngStr = params.get(MAP_LNG);
                // Latitude comes first here: mapLat 31.2 and mapLng 121.5 give 31.2,121.5. Both
                // must be non-empty, or no location is sent.
                if (!TextUtils.isEmpty(latStr) && !TextUtils.isEmpty(lngStr)) {
                    builder.appendQueryParameter("location", latStr + "," + lngStr);
                }
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(builder.build());
            intent.setPackage(BAIDU_MAP_PACKAGE);
            context.startActivity(intent);
        } else {
            Uri.Builder builder = new Uri.Builder().scheme("http").authority("ditu.amap.com").path("/search");
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
                String mapword = params.get(MAP_KEYWORD);
                if (mapword != null) {
                    builder.appendQueryParameter("query", mapword);
                }
                String latStr = params.get(MAP_LAT);
                String lngStr = params.get(MAP_LNG);
                if (!TextUtils.isEmpty(latStr) && !TextUtils.isEmpty(lngStr)) {
                    // The web center pair is reversed, longitude first: the same values give
                    // 121.5,31.2.
                    builder.appendQueryParameter("center", lngStr + "," + latStr);
                }
            }
            // These three parameters are added whether or not params is null.
            builder.appendQueryParameter("view", "map");
            builder.appendQueryParameter("mypage", "yyjz");
            builder.appendQueryParameter("callnative", "1");
            MoneyUtils.openUrl(context, builder.build().toString());
        }
    }

    /**
     * getPackageInfo throws when the package is not installed, and any exception yields false.
     */
    private static boolean isPackageInstalled(Context context, String pkg) {
        boolean valid = false;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(pkg,
                    PackageManager.GET_GIDS);
            valid = pi != null;
        } catch (Exception e) {
        }
        return valid;
    }

    /**
     * Writes the whole unfiltered reply as JSON to files/ads/<position>, replacing any earlier
     * file. Failures are logged only when crashReportingEnabled is true and are otherwise silent.
     */
    private static void cacheAdData(Context context, ApiResponse<List<AdTemplate>> resp,
                                    String position) {
        File file = new File(context.getFilesDir(), "ads/" + position);
        file.getParentFile().mkdirs();
        try {
            FileOutputStream fos = new FileOutputStream(file, false);
            // The anonymous TypeLiteral subclass keeps the full generic type, so jsoniter can
            // handle the nested list of templates.
            TypeLiteral<ApiResponse<List<AdTemplate>>> typeLiteral =
                    new TypeLiteral<ApiResponse<List<AdTemplate>>>() {
                    };
            JsonStream.serialize(typeLiteral, resp, fos);
        } catch (Throwable throwable) {
            if (BuildDefaults.crashReportingEnabled) {
                Log.e("---", "cache ad data failed!", throwable);
            }
        }
    }

    /**
     * Returns null when the file is missing, is not a regular file, or fails to read or decode;
     * loadAds treats that as no cached result. Decoding uses the app-wide jsoniter Config, which
     * the write in cacheAdData does not pass.
     */
    private static ApiResponse<List<AdTemplate>> readCachedAdData(Context context, String position) {
        File file = new File(context.getFilesDir(), "ads/" + position);
        if (file.exists() && file.isFile()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                Config config = JZApp.getJsoniterConfig();
                byte[] bytes = MoneyUtils.readBytes(fis);
                TypeLiteral<ApiResponse<List<AdTemplate>>> typeLiteral =
                        new TypeLiteral<ApiResponse<List<AdTemplate>>>() {
                        };
                return JsonIterator.deserialize(config, bytes, typeLiteral);
            } catch (Throwable throwable) {
                if (BuildDefaults.crashReportingEnabled) {
                    Log.e("---", "read ad data from cache failed!", throwable);
                }
            }
        }
        return null;
    }

    @Nullable
    public static List<AdTemplate> filterAds(List<AdTemplate> originAdList, String position) {
        if (originAdList != null && originAdList.size() != 0) {
            // 筛选出广告排期过期的广告或者不显示广告
            Iterator<AdTemplate> iterator = originAdList.iterator();
            long currTime = System.currentTimeMillis();
            int filterCount = 0;
            while (iterator.hasNext()) {
                AdTemplate adTemplate = iterator.next();
                if (adTemplate.getAlist() != null && adTemplate.getAlist().size() != 0) {
                    Iterator<?> alistInner = adTemplate.getAlist().iterator();
                    while (alistInner.hasNext())
                    {
                        // Each alist element must be a jsoniter Any, and it is bound to AdSchedule
                        // on every pass; an element of another type fails this cast.
                        AdSchedule schedule = ((Any) alistInner.next()).as(AdSchedule.class);
                        if (schedule.display == 0) {
                            filterCount++;
                            alistInner.remove();
                            continue;
                        }
                        boolean scheduleInvalid = false;
                        // The first condition that matches decides the case; a null bound leaves
                        // that side open. Versions are compared as strings against versionName
                        // with _dev removed, and the schedule is kept when startVersion <= current
                        // <= endVersion.
                        if (schedule.startTime != null && schedule.startTime.getTime() > currTime) {
                            scheduleInvalid = true;
                        } else if (schedule.endTime != null &&
                                schedule.endTime.getTime() < currTime) {
                            scheduleInvalid = true;
                        } else if (schedule.startVersion != null &&
                                schedule.startVersion.compareTo(
                                        BaseBuildInfo.versionName.replace("_dev", "")) > 0) {
                            scheduleInvalid = true;
                        } else if (schedule.endVersion != null &&
                                schedule.endVersion.compareTo(
                                        BaseBuildInfo.versionName.replace("_dev", "")) < 0) {
                            scheduleInvalid = true;
                        }
                        if (scheduleInvalid) {
                            filterCount++;
                            alistInner.remove();
                        }
                    }
                    if (adTemplate.getAlist().size() == 0) {
                        iterator.remove();
                    }
                } else {
                    iterator.remove();
                }
            }
            if (filterCount > 0 && BuildDefaults.crashReportingEnabled) {
                Log.e("AdManager", "筛选出广告位" + position + "过期或不显示的广告数量：" +
                        filterCount + "条");
            }
            // Null rather than an empty list, so callers see the same result for no input and for
            // everything filtered out.
            return originAdList.size() == 0 ? null : originAdList;
        } else {
            return null;
        }
    }

    /**
     * Target of the per-element jsoniter binding in filterAds; it exists only while a schedule is
     * checked.
     */
    private static final class AdSchedule {
        @JsonIgnore
        Date startTime;
        @JsonIgnore
        Date endTime;
        @JsonProperty("startVerAndroid")
        protected String startVersion; // 起始显示的APP版本
        @JsonProperty("endVerAndroid")
        protected String endVersion; // 截止显示的APP版本
        /**
         * Defaults to 1, so a schedule without advertsDisplay counts as shown.
         */
        @JsonProperty("advertsDisplay")
        int display = 1; // 0不显示，1显示

        /**
         * jsoniter passes the raw sdate and edate strings here because the Date fields are
         * excluded from direct binding. An empty string or a parse failure leaves the field null,
         * and filterAds treats null as no bound on that side.
         */
        @JsonWrapper
        public void setDates(@JsonProperty("sdate") String startTime,
                             @JsonProperty("edate") String endTime) {
            try {
                this.startTime = TextUtils.isEmpty(startTime) ? null :
                        DateUtil.getDateFormat().parse(startTime);
            } catch (Exception e) {
                //ignore
            }
            try {
                this.endTime = TextUtils.isEmpty(endTime) ? null :
                        DateUtil.getDateFormat().parse(endTime);
            } catch (Exception e) {
                //ignore
            }
        }
    }
}
