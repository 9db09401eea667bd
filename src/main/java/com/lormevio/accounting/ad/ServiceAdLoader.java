/*
 * Fetches the raw service ad payload as bytes and keeps the last good copy both in
 * files/ads/service and in memory. Callers can later parse it into a jsoniter Any. loadServiceAds
 * runs fetchServiceAds inside an Observable and stores the outcome in the singleton's volatile
 * field. It then posts a StatusEvent of 0 when bytes are present, or 1 when they are null or the
 * load failed. fetchServiceAds prefers the network and falls back to the cache file, while
 * parseAds only decodes the bytes it is given.
 */
package com.lormevio.accounting.ad;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.functions.Consumer;

import android.util.Log;

import okhttp3.ResponseBody;

import com.lormevio.accounting.BuildDefaults;
import com.lormevio.accounting.event.StatusEvent;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.Result;
import com.lormevio.accounting.jz.JZApp;
import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ServiceAdLoader {
    public static final String SERVICE_TYPE = "service";
    public static final String CODE_FIELD = "code";
    public static final String RESULTS_FIELD = "results";
    public static final String DESC_FIELD = "desc";
    public static final String PNAME_FIELD = "pname";
    public static final String POSITIONS_FIELD = "positions";
    private static ServiceAdLoader INSTANCE;
    /**
     * Written by the load callback and by setCachedBytes and read from other threads, hence
     * volatile; null until a load yields bytes.
     */
    private volatile byte[] cachedBytes;

    private ServiceAdLoader() {
    }

    /**
     * The outer check skips the lock once the instance exists. The inner check stops two threads
     * that both passed the outer check from each creating an instance.
     */
    public static ServiceAdLoader getInstance() {
        if (INSTANCE == null) {
            synchronized (ServiceAdLoader.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ServiceAdLoader();
                }
            }
        }
        return INSTANCE;
    }

    public byte[] getCachedBytes() {
        return cachedBytes;
    }

    public void setCachedBytes(byte[] cachedBytes) {
        this.cachedBytes = cachedBytes;
    }

    /**
     * Returns at once; the outcome is reported only through the StatusEvent on the event bus, so
     * listeners should read getCachedBytes after a status of 0.
     */
    public void loadServiceAds() {
        Observable.create(new ObservableOnSubscribe<Result<byte[]>>() {
            @Override
            public void subscribe(ObservableEmitter<Result<byte[]>> emitter) throws Exception {
                byte[] result = fetchServiceAds();
                emitter.onNext(Result.of(result));
                emitter.onComplete();
            }
        })
                .compose(JZApp.workerIOThreadChange())
                .subscribe(new Consumer<Result<byte[]>>() {
                    @Override
                    public void accept(Result<byte[]> result) throws Exception {
                        // cachedBytes takes whatever the result holds, and the posted status
                        // follows from whether that is null.
                        cachedBytes = result.get();
                        JZApp.getEBus().post(new StatusEvent(
                                cachedBytes != null ? 0 : 1));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        new Logger().d("loadServiceAdData failed->",
                                throwable);
                        JZApp.getEBus().post(new StatusEvent(1));
                    }
                });
    }

    private byte[] fetchServiceAds() {
        String paramKey = AdManager.buildRequestKey(SERVICE_TYPE);
        if (MoneyUtils.isNetworkAvailable(JZApp.getAppContext())) {
            ResponseBody response = JZApp.getJzNetApi().getServiceAds(SERVICE_TYPE, paramKey).blockingGet();
            // A fully read response replaces the cache file. A null response, or no network, falls
            // back to the last cached bytes, which may also be null.
            if (response != null) {
                // When the body cannot be read, readAllBytes gives null: nothing is cached, and
                // null is returned without trying the cache file.
                byte[] b = readAllBytes(response.byteStream());
                if (b != null) {
                    cacheServiceAds(b);
                }
                return b;
            } else {
                return readCachedServiceAds();
            }
        }
        return readCachedServiceAds();
    }

    /**
     * Decoding waits until subscription, so a malformed payload reaches the subscriber as onError
     * rather than throwing here.
     */
    public Observable<Any> parseAds(final byte[] bytes) {
        return Observable.create(new ObservableOnSubscribe<Any>() {
            @Override
            public void subscribe(ObservableEmitter<Any> emitter) throws Exception {
                Any any = JsonIterator.deserialize(bytes);
                emitter.onNext(any);
                emitter.onComplete();
            }
        });
    }

    /**
     * Overwrites files/ads/service in 8 KB chunks. Failures are logged only with
     * crashReportingEnabled and are otherwise ignored, so fetchServiceAds still returns the bytes
     * it was given.
     */
    private void cacheServiceAds(byte[] bytes) {
        File file = new File(JZApp.getAppContext().getFilesDir(), "ads/" + SERVICE_TYPE);
        file.getParentFile().mkdirs();
        try {
            FileOutputStream fos = new FileOutputStream(file, false);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            int count;
            byte[] buffer = new byte[8192];
            while ((count = bais.read(buffer, 0, buffer.length)) != -1) {
                fos.write(buffer, 0, count);
            }
            fos.flush();
            MoneyUtils.closeQuietly(bais);
            MoneyUtils.closeQuietly(fos);
        } catch (Throwable throwable) {
            if (BuildDefaults.crashReportingEnabled) {
                Log.e("---", "cacheServiceAdData failed!", throwable);
            }
        }
    }

    /**
     * Reads the whole cache file into memory, returning null when it is missing, is not a regular
     * file, or cannot be read.
     */
    private byte[] readCachedServiceAds() {
        File file = new File(JZApp.getAppContext().getFilesDir(), "ads/" + SERVICE_TYPE);
        if (file.exists() && file.isFile()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int count;
                byte[] buffer = new byte[8192];
                while ((count = fis.read(buffer, 0, buffer.length)) != -1) {
                    baos.write(buffer, 0, count);
                }
                baos.flush();
                MoneyUtils.closeQuietly(fis);
                MoneyUtils.closeQuietly(baos);
                return baos.toByteArray();
            } catch (Throwable throwable) {
                if (BuildDefaults.crashReportingEnabled) {
                    Log.e("---", "readCachedServiceAdData failed!", throwable);
                }
            }
        }
        return null;
    }

    /**
     * Reads the stream to its end in 8 KB chunks; on an IOException the partly read data is
     * dropped and null is returned.
     */
    private byte[] readAllBytes(InputStream in) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int read;
            byte[] data = new byte[8192];
            while ((read = in.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, read);
            }
            buffer.flush();
            return buffer.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
