/*
 * Keeps all of its state in static fields: one single-thread executor, so downloads run one at a
 * time in the order they were submitted, one shared OkHttpClient, and the application context that
 * init stores for toasts. Each job picks its target file, streams the response body into a ".part"
 * file beside it, and then moves that file into place. The event, the optional toast request and
 * the callback all start on the executor thread. DownloadRequest is a builder whose setters return
 * itself.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.lormevio.accounting.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads files one after the other on a thread of its own. Each finished or failed download
 * is posted as a DownloadEvent, and a finished one is handed to the request's callback.
 */
public class DownloadService {

    /**
     * With one thread, a slow download holds back every download queued after it.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final OkHttpClient client = new OkHttpClient();
    private static final Logger logger = new Logger("DownloadService");
    /**
     * Only notifyUser reads it; download calls init on every request, so it is set before any
     * toast.
     */
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void start(Context context, DownloadRequest request) {
        download(context, request);
    }

    public static void download(Context context, final DownloadRequest request) {
        init(context);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // saveFile wins; otherwise the file takes the last path segment of the url inside
                // saveDir, so a url path ending in /files/a.apk saves saveDir/a.apk.
                File file = request.saveFile != null ? request.saveFile : new File(request.saveDir, getFileName(request.url));
                boolean done = save(request, file);
                // The event is posted on both outcomes, with status 1 or 0, and before the
                // callback runs.
                JZApp.getEBus().post(new DownloadEvent(done ? 1 : 0));
                if (request.notify) {
                    notifyUser(done ? "下载完成" : "下载失败");
                }
                // The callback runs on the executor thread, not the UI thread, and only after a
                // successful save.
                if (done && request.callback != null) {
                    request.callback.onDownloaded(file);
                }
            }
        });
    }

    /**
     * The last segment of the url's path, which names the file a download is saved as.
     */
    public static String getFileName(String url) {
        // For example, a url whose path is /dl/app.apk gives "app.apk".
        return Uri.parse(url).getLastPathSegment();
    }

    private static boolean save(DownloadRequest request, File file) {
        // Bytes go to the ".part" file first, so a transfer that breaks off never leaves a cut-off
        // file under the final name.
        File part = new File(file.getPath() + ".part");
        // try-with-resources closes the response on every exit, including the early return and the
        // catch.
        try (Response response = client.newCall(new Request.Builder().url(request.url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                logger.error("download %s failed: %d", request.url, response.code());
                return false;
            }
            // Creates any missing folders above the target; the return value is ignored.
            file.getParentFile().mkdirs();
            InputStream in = response.body().byteStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int len;
                long total = 0;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    total += len;
                }
                if (request.debug) {
                    logger.debug("downloaded %s: %d bytes to %s", request.url, total, file);
                }
            } finally {
                // Closing in finally also covers a read that throws, and that exception then
                // reaches the catch below.
                out.close();
            }
            // An existing file is deleted first so the rename can take its name. The result is
            // true only when that delete, if needed, and the rename both succeed.
            return (!file.exists() || file.delete()) && part.renameTo(file);
        } catch (IOException e) {
            logger.error("download " + request.url + " failed", e);
            // Removes the partial file; a response that was not successful returns before the
            // ".part" file is created.
            part.delete();
            return false;
        }
    }

    private static void notifyUser(final String text) {
        // Posted to the UI handler because the caller runs on the executor thread.
        JZApp.getDefaultUIHandler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only url is required; with neither saveFile nor saveDir set, the target file is built with a
     * null folder.
     */
    public static class DownloadRequest {
        private final String url;
        private File saveFile;
        private File saveDir;
        private boolean notify;
        private boolean debug;
        private DownloadCallback callback;

        public DownloadRequest(String url) {
            this.url = url;
        }

        /**
         * The file to save to; without one the file is named after the url, in the save folder.
         */
        public DownloadRequest setSaveFile(File saveFile) {
            this.saveFile = saveFile;
            return this;
        }

        public DownloadRequest setSaveDir(File saveDir) {
            this.saveDir = saveDir;
            return this;
        }

        /**
         * Shows the user a toast when the download ends.
         */
        public DownloadRequest setNotify(boolean notify) {
            this.notify = notify;
            return this;
        }

        /**
         * Logs the size and place of each finished download.
         */
        public DownloadRequest setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public DownloadRequest setCallback(DownloadCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public interface DownloadCallback {
        void onDownloaded(File file);
    }

    /**
     * status is 1 when the file was saved, 0 when the download failed.
     */
    public static class DownloadEvent {
        public final int status;

        public DownloadEvent(int status) {
            this.status = status;
        }
    }
}
