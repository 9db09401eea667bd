/*
 * Implements Picasso's Downloader by fetching images through an OkHttp call factory backed by an
 * on-disk HTTP cache. The constructors chain from a Context or directory to a cache directory and
 * size, then to an OkHttpClient that owns that Cache. load turns Picasso's network-policy flags
 * into a CacheControl, runs the call synchronously and treats any status of 300 or more as an
 * error. shutdown closes the cache taken from the client, if there is one.
 */
package com.c.cache;

import android.content.Context;
import android.net.Uri;
import android.os.StatFs;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import java.io.File;
import java.io.IOException;

public final class PicassoCacheDownloader implements Downloader {

    /**
     * Subdirectory created under the application cache directory.
     */
    private static final String cacheDirName = "picasso-cache";

    /**
     * The computed cache size is clamped between this 5 MiB floor and the 50 MiB ceiling below.
     */
    private static final int minDiskCacheSize = 5 * 1024 * 1024;

    private static final int maxDiskCacheSize = 50 * 1024 * 1024;

    /**
     * The client to use for requests.
     */
    private final Call.Factory client;
    /**
     * Taken from the client so that shutdown can close it; null when built from a plain
     * Call.Factory or a client without a cache.
     */
    private final Cache cache;

    private static File createDefaultCacheDir(Context context) {
        File cache = new File(context.getApplicationContext().getCacheDir(), cacheDirName);
        if (!cache.exists()) {
            cache.mkdirs();
        }
        return cache;
    }

    /**
     * Uses 2% of the filesystem's total size, not its free space. A 1 GiB volume gives 1073741824
     * / 50 = 21474836, which is kept; a 100 GiB volume gives 2 GiB, which is cut to 50 MiB. If
     * StatFs throws IllegalArgumentException, the 5 MiB floor is used.
     */
    private static long calculateDiskCacheSize(File dir) {
        long size = minDiskCacheSize;
        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            // The cast to long comes before the multiply so that large block counts cannot
            // overflow an int.
            long available = ((long) statFs.getBlockCount()) * statFs.getBlockSize();
            size = available / 50;
        } catch (IllegalArgumentException ignored) {
        }
        return Math.max(Math.min(size, maxDiskCacheSize), minDiskCacheSize);
    }

    /**
     * Builds a standalone Cache over the default directory, separate from any downloader instance.
     */
    public static Cache createDefaultCache(Context context) {
        File dir = createDefaultCacheDir(context);
        return new Cache(dir, calculateDiskCacheSize(dir));
    }

    /**
     * Each call opens a new Cache over cacheDir.
     */
    private static OkHttpClient createClient(File cacheDir, long maxSize) {
        return new OkHttpClient.Builder()
                .cache(new Cache(cacheDir, maxSize))
                .build();
    }

    public PicassoCacheDownloader(Context context) {
        this(createDefaultCacheDir(context));
    }

    public PicassoCacheDownloader(File cacheDir) {
        this(cacheDir, calculateDiskCacheSize(cacheDir));
    }

    public PicassoCacheDownloader(Context context, long maxSize) {
        this(createDefaultCacheDir(context), maxSize);
    }

    public PicassoCacheDownloader(File cacheDir, long maxSize) {
        this(createClient(cacheDir, maxSize));
    }

    public PicassoCacheDownloader(OkHttpClient client) {
        this.client = client;
        this.cache = client.cache();
    }

    /**
     * Create new downloader that uses the given call factory; {@link #shutdown()} then closes no cache.
     */
    public PicassoCacheDownloader(Call.Factory client) {
        this.client = client;
        this.cache = null;
    }

    /**
     * A policy of 0 adds no cache header, so the client's default HTTP caching applies.
     */
    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        CacheControl cacheControl = null;
        if (networkPolicy != 0) {
            if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
                // Answers only from the cache. If nothing is stored, OkHttp returns 504, which the
                // status check below turns into a ResponseException.
                cacheControl = CacheControl.FORCE_CACHE;
            } else {
                CacheControl.Builder builder = new CacheControl.Builder();
                // noCache makes the client revalidate with the server. noStore keeps this response
                // out of the disk cache.
                if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                    builder.noCache();
                }
                if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                    builder.noStore();
                }
                cacheControl = builder.build();
            }
        }

        Request.Builder builder = new Request.Builder().url(uri.toString());
        if (cacheControl != null) {
            builder.cacheControl(cacheControl);
        }

        Request request = builder.build();
        okhttp3.Response response = client.newCall(request).execute();
        int responseCode = response.code();
        // The body is closed before throwing so that the connection is released.
        if (responseCode >= 300) {
            response.body().close();
            throw new ResponseException(responseCode + " " + response.message(), networkPolicy,
                    responseCode);
        }

        // A non-null cache response means the response came at least partly from the cache.
        boolean fromCache = response.cacheResponse() != null;

        ResponseBody responseBody = response.body();
        // contentLength is -1 when the length is unknown. The caller owns the returned stream and
        // must close it.
        return new Response(responseBody.byteStream(), fromCache, responseBody.contentLength());
    }

    @Override
    public void shutdown() {
        Cache cache = this.cache;
        try {
            if (cache != null) {
                cache.close();
            }
        } catch (IOException ignored) {
        }
    }
}
