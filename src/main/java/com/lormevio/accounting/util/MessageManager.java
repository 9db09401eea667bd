package com.lormevio.accounting.util;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.jsoniter.JsonIterator;
import com.jsoniter.output.JsonStream;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.data.MessageListResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The message centre's helper: where the device is, from the last location Android knows,
 * once the location permission is granted; the message list, its first page kept on the device
 * for when there is no network, and the ids of the messages read.
 */
public class MessageManager {

    private static final int REQUEST_LOCATION = 1;
    private static final MessageManager instance = new MessageManager();
    private static final String LOCAL_MESSAGES = "messages.json";
    private static final String SP_READ_MESSAGE_IDS = "SP_READ_MESSAGE_IDS";

    private Location location;

    public static MessageManager getInstance() {
        return instance;
    }

    public void requestPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_LOCATION);
    }

    /**
     * Asks for the permission instead when it is missing.
     */
    public void locate(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermission(activity);
            return;
        }
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * One page of the server's message list; page 1 is also kept for getLocalMessages.
     */
    public Single<MessageListResponse> loadMessages(Context context, String lastAid, int page) {
        Single<MessageListResponse> messages = JZApp.getJzNetApi().fetchMessageList(lastAid, page);
        if (page != 1) {
            return messages;
        }
        final File file = new File(context.getFilesDir(), LOCAL_MESSAGES);
        return messages.doOnSuccess(new Consumer<MessageListResponse>() {
            @Override
            public void accept(MessageListResponse response) throws Exception {
                OutputStream out = new FileOutputStream(file);
                try {
                    JsonStream.serialize(JZApp.getJsoniterConfig(), response, out);
                } finally {
                    MoneyUtils.closeQuietly(out);
                }
            }
        });
    }

    /**
     * The first page as last loaded; fails when none was ever loaded.
     */
    public Single<MessageListResponse> getLocalMessages(Context context) {
        final File file = new File(context.getFilesDir(), LOCAL_MESSAGES);
        return Single.create(new SingleOnSubscribe<MessageListResponse>() {
            @Override
            public void subscribe(SingleEmitter<MessageListResponse> emitter) throws Exception {
                InputStream in = new FileInputStream(file);
                try {
                    emitter.onSuccess(JsonIterator.deserialize(JZApp.getJsoniterConfig(), MoneyUtils.readBytes(in),
                            MessageListResponse.class));
                } finally {
                    MoneyUtils.closeQuietly(in);
                }
            }
        });
    }

    public Observable<Set<String>> getReadMessageIds(Context context) {
        Set<String> ids = SpUtils.getStringSet(context, SP_READ_MESSAGE_IDS);
        return Observable.just(ids != null ? ids : new HashSet<String>());
    }

    public void markRead(Context context, String messageId) {
        Set<String> ids = SpUtils.getStringSet(context, SP_READ_MESSAGE_IDS);
        if (ids == null) {
            ids = new HashSet<>();
        }
        ids.add(messageId);
        SpUtils.putStringSet(context, SP_READ_MESSAGE_IDS, ids);
    }
}
