package com.lormevio.accounting.dao;

import a.a.ag;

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
    ag<String> saveImage(Context context, String path, String oldImagePath, boolean hasThumb, int type);

    /**
     * Counts one use less of the image; yields the rows changed.
     */
    ag<Integer> removeImage(Context context, String path);

    ag<Integer> retainImage(Context context, String path);

    ag<Integer> updateImageUpload(Context context, ImageUpload imageUpload);

    ag<Result<ImageUpload>> findPendingUpload(Context context);

    ag<Result<File>> getLocalImageById(Context context, String imageId);

    ag<Boolean> importChargeImage(Context context, ChargeImage image);
}
