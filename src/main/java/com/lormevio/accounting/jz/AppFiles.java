/*
 * Fetches content from the server and keeps it in the app's private files for later starts. init
 * must run before prepare, which writes the start text through the stored application context.
 * prepare blocks and touches the file only on a full success. fetchSkinList starts a download for
 * each listed skin that is not yet on disk and passes the server response on unchanged.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import android.content.Context;

import com.jsoniter.output.JsonStream;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.SkinListData;
import com.lormevio.accounting.net.data.StartTextData;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.SpUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The files the start screen shows on a later start: the server's start text, kept in
 * textimg.json under the app's files and flagged by SP_START_TEXTIMG. And the skins, kept in
 * the skin folder under the names of their urls.
 */
public final class AppFiles {

    private static final Logger logger = new Logger("AppFiles");
    /**
     * Set by init; prepare relies on it, so init must come first.
     */
    private static Context appContext;

    private AppFiles() {
    }

    public static void init() {
        appContext = JZApp.getAppContext();
    }

    /**
     * Fetches the start text; blocks, so it runs off the main thread. A failure leaves the files
     * as they were.
     */
    public static void prepare() {
        // Stays null when prepare returns before opening the file.
        FileOutputStream fos = null;
        try {
            StartTextData data = JZApp.getJzNetApi().fetchStartText().blockingGet();
            // Any missing part returns before the file is opened, so the old file and flag stay as
            // they were.
            if (!data.isSuccess() || data.getResult() == null || data.getResult().getTextImage() == null) {
                return;
            }
            // Opening the stream replaces any earlier textimg.json.
            fos = new FileOutputStream(new File(appContext.getFilesDir(), "textimg.json"));
            JsonStream.serialize(data.getResult().getTextImage(), fos);
            // The flag is written only after serialize returns without throwing.
            SpUtils.putString(appContext, AppConfig.SP_START_TEXTIMG, "1");
        } catch (Exception e) {
            logger.d("fetch start text failed", e);
        } finally {
            MoneyUtils.closeQuietly(fos);
        }
    }

    public static File getSkinDir(Context context) {
        // Created on each call if needed; the result of mkdirs is ignored.
        File dir = new File(context.getFilesDir(), "skin");
        dir.mkdirs();
        return dir;
    }

    /**
     * The server's skin list; each skin not yet in the skin folder is downloaded there, and a
     * DownloadEvent tells of each one saved.
     */
    public static Observable<ApiResponse<SkinListData>> fetchSkinList(Context context) {
        // The application context is captured so the downloads do not hold on to the caller.
        final Context appContext = context.getApplicationContext();
        // doOnSuccess runs the downloads as a side effect before the response reaches the
        // subscriber unchanged.
        return JZApp.getJzNetApi().fetchSkinList().doOnSuccess(new Consumer<ApiResponse<SkinListData>>() {
            @Override
            public void accept(ApiResponse<SkinListData> response) {
                if (!response.isSuccess() || response.getResult() == null) {
                    return;
                }
                File skinDir = getSkinDir(appContext);
                for (SkinDetailData detail : response.getResult().getSkinList()) {
                    // Skins are keyed by the file name of their url; one already saved under that
                    // name is not downloaded again.
                    if (!new File(skinDir, DownloadService.getFileName(detail.getDownloadUrl())).isFile()) {
                        DownloadService.download(appContext, new DownloadService.DownloadRequest(detail.getDownloadUrl())
                                .setSaveDir(skinDir));
                    }
                }
            }
        }).toObservable();
    }
}
