package com.c.cache;

import android.content.Context;
import android.net.Uri;
import android.os.StatFs;

import b.ac;
import b.ae;
import b.af;
import b.c_2;
import b.d_2;
import b.e_2;
import b.z;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import java.io.File;
import java.io.IOException;

/**
 * Picasso downloader that fetches through the given client. Only the constructors that build or
 * receive a full client keep a cache for shutdown to close.
 */
public final class PicassoCacheDownloader implements Downloader {

    private static final String cacheDirName = "picasso-cache";

    private static final int minDiskCacheSize = 5 * 1024 * 1024;

    private static final int maxDiskCacheSize = 50 * 1024 * 1024;

    /**
     * The client to use for requests.
     */
    private final e_2.a_2 client;
    private final c_2 cache;

    private static File createDefaultCacheDir(Context context) {
        File cache = new File(context.getApplicationContext().getCacheDir(), cacheDirName);
        if (!cache.exists()) {
            cache.mkdirs();
        }
        return cache;
    }

    /**
     * The cache gets 2% of the volume's total size, kept between 5 MiB and 50 MiB. A 1 GiB volume
     * gives about 20 MiB, and 8 GiB is capped at 50 MiB.
     */
    private static long calculateDiskCacheSize(File dir) {
        long size = minDiskCacheSize;
        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            // Cast to long before multiplying so that large volumes do not overflow int.
            long available = ((long) statFs.getBlockCount()) * statFs.getBlockSize();
            size = available / 50;
        } catch (IllegalArgumentException ignored) {
        }
        return Math.max(Math.min(size, maxDiskCacheSize), minDiskCacheSize);
    }

    public static c_2 createDefaultCache(Context context) {
        File dir = createDefaultCacheDir(context);
        return new c_2(dir, calculateDiskCacheSize(dir));
    }

    private static z createClient(File cacheDir, long maxSize) {
        return new z.a_2()
                .a(new c_2(cacheDir, maxSize))
                .c();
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

    public PicassoCacheDownloader(z client) {
        this.client = client;
        // The cache is taken from the client so that shutdown can close it.
        this.cache = client.h();
    }

    /**
     * Create new downloader that uses the given call factory; {@link #shutdown()} then closes no cache.
     */
    public PicassoCacheDownloader(e_2.a_2 client) {
        this.client = client;
        this.cache = null;
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        d_2 cacheControl = null;
        // A policy of 0 adds no cache control, so the client's default caching applies.
        if (networkPolicy != 0) {
            if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
                // Offline-only overrides the read and write flags entirely.
                cacheControl = d_2.b_4;
            } else {
                d_2.a_2 builder = new d_2.a_2();
                if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                    builder.a();
                }
                if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                    builder.b();
                }
                cacheControl = builder.f();
            }
        }

        ac.a_2 builder = new ac.a_2().a(uri.toString());
        if (cacheControl != null) {
            builder.a(cacheControl);
        }

        ac request = builder.d();
        ae response = client.a(request).b();
        int responseCode = response.c();
        // The body is closed before throwing because the caller never receives it.
        if (responseCode >= 300) {
            response.h().close();
            throw new ResponseException(responseCode + " " + response.e(), networkPolicy,
                    responseCode);
        }

        // A non-null cache response means the response came at least partly from the cache.
        boolean fromCache = response.l() != null;

        af responseBody = response.h();
        return new Response(responseBody.d(), fromCache, responseBody.b());
    }

    @Override
    public void shutdown() {
        c_2 cache = this.cache;
        try {
            if (cache != null) {
                cache.close();
            }
        } catch (IOException ignored) {
        }
    }
}
