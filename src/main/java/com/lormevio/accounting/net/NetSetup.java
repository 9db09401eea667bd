/*
 * Builds and holds the app-wide Retrofit API and sets up the Picasso singleton. initRetrofit must
 * run before getJzNetApi returns anything other than null. Calling it again rebuilds the API on a
 * new domain, and the volatile field makes the new instance visible to other threads.
 */
package com.lormevio.accounting.net;

import android.content.Context;

import com.c.cache.PicassoCacheDownloader;
import com.lormevio.accounting.util.AppConfig;
import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Builds the clients that JZApp hands out: Retrofit on OkHttp for the server at
 * AppConfig.getDomain(), and Picasso on PicassoCacheDownloader.
 */
public final class NetSetup {

    private static volatile JzNetApi jzNetApi;

    private NetSetup() {
    }

    /**
     * Builds the API on the current domain; AppConfig.setDomain calls it again after a change.
     */
    public static void initRetrofit() {
        // Each call builds a new OkHttpClient and replaces the API object. A caller that kept the
        // old JzNetApi keeps using the old domain.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConfig.getDomain())
                .client(new OkHttpClient())
                .addConverterFactory(new JsoniterConverterFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        jzNetApi = retrofit.create(JzNetApi.class);
    }

    public static JzNetApi getJzNetApi() {
        return jzNetApi;
    }

    public static void initPicasso(Context context) {
        Picasso picasso = new Picasso.Builder(context)
                .downloader(new PicassoCacheDownloader(context))
                .build();
        try {
            Picasso.setSingletonInstance(picasso);
        } catch (IllegalStateException e) {
            // Set already in this process (a second Application instance, as under tests).
            picasso.shutdown();
        }
    }
}
