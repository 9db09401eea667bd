/*
 * Declares how attached images are kept on the device. Saving copies a picked file into the upload
 * folder, or counts one more use of an equal image already there. Removing counts one use less, so
 * a single stored file can back several charges. Uploads are tracked as ImageUpload rows, and
 * every call yields an RxJava Single.
 */
package com.lormevio.accounting.dao;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.ImageUpload;
import com.lormevio.accounting.util.Result;

import java.io.File;

/**
 * Local copies of attached images, counted by reference and queued for upload.
 */
public interface ImageService {

    /**
     * Copies the image into the upload folder (or counts one more use of an equal one) and
     * releases the old image. Yields the image id, "date/id" for type 0.
     */
    Single<String> saveImage(Context context, String path, String oldImagePath, boolean hasThumb, int type);

    /**
     * Counts one use less of the image; yields the rows changed.
     */
    Single<Integer> removeImage(Context context, String path);

    Single<Integer> retainImage(Context context, String path);

    Single<Integer> updateImageUpload(Context context, ImageUpload imageUpload);

    Single<Result<ImageUpload>> findPendingUpload(Context context);

    Single<Result<File>> getLocalImageById(Context context, String imageId);

    Single<Boolean> importChargeImage(Context context, ChargeImage image);
}
