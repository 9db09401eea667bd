/*
 * Works on the IntentService thread and blocks on each DAO call. It asks for one pending row,
 * finds its local file, posts the file and any thumbnail, writes the row back as uploaded, and
 * only then asks again. The loop therefore ends when no row is pending, when a file is missing, or
 * when a post is refused. A row left unmarked is tried again on the next start.
 */
package com.lormevio.accounting.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.dao.ImageDao;
import com.lormevio.accounting.db.ImageUpload;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Result;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads the images waiting in bk_image_upload, one after the other, to the server's image path
 * (AppConfig.imageSyncPath) under the name charges know them by ("date/id.ext"), with the
 * "-thumb" copy where there is one, and marks each one uploaded. The first failure ends the run;
 * the rest waits for the next sync.
 */
public class ImageSyncService extends IntentService {

    private final Logger logger = new Logger("ImageSyncService");
    /**
     * One client serves every upload in the run, so connections are reused between the image and
     * its thumbnail.
     */
    private final OkHttpClient client = new OkHttpClient();

    public ImageSyncService() {
        super("ImageSyncService");
    }

    public static void start(Context context) {
        context.startService(new Intent(context, ImageSyncService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ImageDao images = DaoProvider.getInstance().getLedger();
        try {
            // The pending row is fetched again on each pass instead of reading a list once. This
            // relies on updateImageUpload taking the row out of the pending set; a row that stayed
            // pending would be fetched again.
            for (Result<ImageUpload> pending = images.findPendingUpload(this).blockingGet(); pending.isPresent();
                 pending = images.findPendingUpload(this).blockingGet()) {
                ImageUpload image = pending.get();
                Result<File> file = images.getLocalImageById(this, image.getImageId()).blockingGet();
                // A missing local file stops the whole run, just as a refused upload does; the row
                // keeps its pending state either way.
                if (!file.isPresent() || !upload(image, file.get())) {
                    return;
                }
                // The row is marked only after the image and any thumbnail were both accepted.
                image.setHasUpload(true);
                images.updateImageUpload(this, image).blockingGet();
            }
        } catch (RuntimeException e) {
            // blockingGet rethrows DAO errors as runtime exceptions, which end the run here.
            logger.error("image upload failed", e);
        }
    }

    private boolean upload(ImageUpload image, File file) {
        // The server name is the folder plus the file name. For example, image date D and file
        // abc.jpg give D/abc.jpg; a row without a date has no folder.
        String folder = image.getImageDate() == null ? "" : image.getImageDate() + "/";
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // The thumbnail sits beside the file, with -thumb before the extension: abc.jpg gives
        // abc-thumb.jpg. A name with no dot, or with only a leading one such as .jpg, gets -thumb
        // appended at the end.
        File thumb = new File(file.getParentFile(), dot > 0 ? name.substring(0, dot) + "-thumb" + name.substring(dot) : name + "-thumb");
        // The main image is sent first, and short-circuiting means a refused main image sends no
        // thumbnail. The thumbnail counts as done when the row has none or its file is absent, so
        // only a refused thumbnail upload fails the pair.
        return send(folder + name, file) && (!image.isHasThumb() || !thumb.isFile() || send(folder + thumb.getName(), thumb));
    }

    private boolean send(String name, File file) {
        // The URL is domain, imageSyncPath and the server name joined with no separator, so any
        // slash needed must come from imageSyncPath.
        Request request = new Request.Builder().url(AppConfig.getDomain() + AppConfig.imageSyncPath + name)
                .post(RequestBody.create(MediaType.parse("image/*"), file)).build();
        // Try-with-resources closes the response, which frees the connection on a refusal as well.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                logger.error("upload of %s refused: %d", name, response.code());
            }
            return response.isSuccessful();
        } catch (IOException e) {
            logger.error("upload of " + name + " failed", e);
            return false;
        }
    }
}
