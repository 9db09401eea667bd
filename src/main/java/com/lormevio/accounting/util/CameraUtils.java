/*
 * Starts camera, gallery and crop activities for a result, and turns camera and gallery results
 * into file paths wrapped in Result and delivered by RxJava Observables. A caller starts one with
 * takePicture, pickImage or startCrop. It then passes its onActivityResult arguments to the
 * matching handler, which checks the request code. Camera photos and gallery copies land in
 * camera/ under the external cache, and uris for other apps come from the FileProvider. The class
 * also maps stored image names to local or server uris, derives thumbnail names, and rotates
 * bitmaps by their EXIF orientation.
 */
package com.lormevio.accounting.util;

import io.reactivex.Observable;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ImageUpload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * Camera, album and crop intents with their request codes (camera 528, album 529, crop 530), the
 * handling of their results, and the uris of the app's images.
 */
public class CameraUtils {

    /**
     * The handlers compare against these codes, so onActivityResult must pass on the requestCode
     * it received unchanged.
     */
    private static final int REQUEST_CAMERA = 528;
    private static final int REQUEST_ALBUM = 529;
    private static final int REQUEST_CROP = 530;

    // ---- camera ----

    /**
     * The camera writes the photo to one fixed file in the external cache, which handleResult
     * then reads.
     */
    private static File cameraFile(Context context) {
        // The same path every time, so each photo replaces the one before.
        return new File(context.getExternalCacheDir(), "camera/camera.jpg");
    }

    public static void takePicture(Activity activity) {
        // The folder must exist for the camera to write into it. Deleting the old photo first
        // means handleCameraResult can only find a file that this shot wrote.
        File file = cameraFile(activity);
        //noinspection ResultOfMethodCallIgnored
        file.getParentFile().mkdirs();
        //noinspection ResultOfMethodCallIgnored
        file.delete();
        // A FileProvider content uri lets the camera app be granted access to a file in this app's
        // storage.
        Uri output = getUriForFile(activity, file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // Grant flags reach the uris in the intent's data and clip data, not its extras, so the
        // output uri is repeated as clip data for the write permission to apply.
        intent.setClipData(ClipData.newRawUri("", output));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * takePhoto and openCamera behave exactly as takePicture.
     */
    public static void takePhoto(Activity activity) {
        takePicture(activity);
    }

    public static void openCamera(Activity activity) {
        takePicture(activity);
    }

    /**
     * The path of the photo just taken, or an empty result when the camera wrote nothing. Null
     * for any other request or a cancelled one.
     */
    public static Observable<Result<String>> handleResult(Context context, int requestCode, int resultCode, Intent data) {
        // handleResult and getCameraResult both forward to handleCameraResult.
        return handleCameraResult(context, requestCode, resultCode, data);
    }

    public static Observable<Result<String>> getCameraResult(Context context, int requestCode, int resultCode, Intent data) {
        return handleCameraResult(context, requestCode, resultCode, data);
    }

    public static Observable<Result<String>> handleCameraResult(Context context, int requestCode, int resultCode, Intent data) {
        // Returns null, not an empty Observable, so callers must check before subscribing.
        if (requestCode != REQUEST_CAMERA || resultCode != Activity.RESULT_OK) {
            return null;
        }
        File file = cameraFile(context);
        // Observable.just takes a value computed now, so the file check runs at this call rather
        // than on subscription. A missing or zero-byte file gives Result.of(null).
        return Observable.just(Result.of(file.isFile() && file.length() > 0 ? file.getPath() : null));
    }

    // ---- album ----

    public static void pickImage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_ALBUM);
    }

    public static void openAlbum(Activity activity) {
        pickImage(activity);
    }

    /**
     * Copies the picked image, under its own file name, into the external cache and yields that
     * path when subscribed; empty when nothing was picked or the copy failed.
     */
    public static Observable<Result<String>> handlePickResult(final Context context, int requestCode, int resultCode, final Intent data) {
        // The request check happens now, but the copy runs inside fromCallable only on
        // subscription, so a caller can subscribe off the main thread. A non-matching request
        // still returns an Observable, which yields an empty Result.
        final boolean picked = requestCode == REQUEST_ALBUM && resultCode == Activity.RESULT_OK;
        return Observable.fromCallable(new Callable<Result<String>>() {
            @Override
            public Result<String> call() {
                Uri uri = !picked || data == null ? null : data.getData();
                if (uri == null) {
                    return Result.empty();
                }
                // getName drops any folders in the display name, so "a/b.jpg" is stored as
                // camera/b.jpg; a later pick with the same name overwrites it.
                File dst = new File(context.getExternalCacheDir(), "camera/" + new File(displayName(context, uri)).getName());
                //noinspection ResultOfMethodCallIgnored
                dst.getParentFile().mkdirs();
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = context.getContentResolver().openInputStream(uri);
                    // A provider may hand back no stream at all.
                    if (in == null) {
                        return Result.empty();
                    }
                    out = new FileOutputStream(dst);
                    out.write(MoneyUtils.readBytes(in));
                    return Result.of(dst.getPath());
                } catch (IOException e) {
                    return Result.empty();
                } finally {
                    // Runs on every path, the early empty return included.
                    MoneyUtils.closeQuietly(in);
                    MoneyUtils.closeQuietly(out);
                }
            }
        });
    }

    /**
     * Uses the provider's display name from the first row when it is not empty. Otherwise it falls
     * back to the uri's last path segment, then to "album.jpg". The cursor is closed either way.
     */
    private static String displayName(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        String last = uri.getLastPathSegment();
        return TextUtils.isEmpty(last) ? "album.jpg" : last;
    }

    // ---- crop ----

    /**
     * Asks the system cropper for a crop of the given width to height ratio into dst. False when
     * no app can crop.
     */
    public static boolean startCrop(Activity activity, Uri src, Uri dst, int aspectX, int aspectY) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(src, "image/*");
        // These are the extras the crop action reads; return-data false makes the cropper write to
        // EXTRA_OUTPUT instead of returning the bitmap in the result.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, dst);
        // The clip carries both uris, so the grant flags cover reading src and writing dst.
        ClipData clip = ClipData.newRawUri("", src);
        clip.addItem(new ClipData.Item(dst));
        intent.setClipData(clip);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Checking for a handler first avoids the ActivityNotFoundException that starting an
        // unresolved intent throws.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivityForResult(intent, REQUEST_CROP);
        return true;
    }

    /**
     * A square crop, as for an avatar.
     */
    public static boolean cropImage(Activity activity, Uri src, Uri dst) {
        return startCrop(activity, src, dst, 1, 1);
    }

    // ---- files and uris ----

    /**
     * A content uri that other apps may be granted, served by the app's FileProvider
     * (authority: package name + ".fileprovider").
     */
    public static Uri getUriForFile(Context context, File file) {
        // The authority must match a provider declared for the app, and the file must lie under
        // one of its configured paths; otherwise FileProvider throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static Uri getFileUri(Context context, File file) {
        return getUriForFile(context, file);
    }

    /**
     * An image name as charges store it ("date/id.webp", "id-thumb.webp") resolves to the local
     * copy recorded for its id when that file exists, else to the image on the server under
     * AppConfig.imageSyncPath. Null for an empty name.
     */
    public static Uri getImageUri(Context context, String imageName) {
        if (TextUtils.isEmpty(imageName)) {
            return null;
        }
        // The id is the last path segment without its extension and without "-thumb".
        // "d/abc-thumb.webp" and "d/abc.webp" both give "abc", so a thumbnail resolves to the same
        // local file as the full image.
        String id = imageName.substring(imageName.lastIndexOf('/') + 1);
        int dot = id.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot whole.
        if (dot > 0) {
            id = id.substring(0, dot);
        }
        if (id.endsWith("-thumb")) {
            id = id.substring(0, id.length() - "-thumb".length());
        }
        try {
            ImageUpload upload = DBHelper.getInstance(context).getImageUploadDao().queryForId(id);
            if (upload != null && upload.getImagePath() != null && new File(upload.getImagePath()).isFile()) {
                return Uri.fromFile(new File(upload.getImagePath()));
            }
        } catch (SQLException ignored) {
        }
        // A database error, or a recorded path whose file is gone, falls through to the server
        // uri. That uri keeps the full name as given, folders and "-thumb" included.
        return Uri.parse(AppConfig.getDomain() + AppConfig.imageSyncPath + imageName);
    }

    public static Uri getUriFromPath(Context context, String imageName) {
        return getImageUri(context, imageName);
    }

    /**
     * "a.webp" gives "a-thumb.webp"; a name without extension gets "-thumb" appended.
     */
    public static String getThumbImageUrl(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            return imageUrl;
        }
        int dot = imageUrl.lastIndexOf('.');
        // Also true when there is no dot (-1) or the only dot is in a folder name, so "a.b/c"
        // gives "a.b/c-thumb" rather than splitting inside the folder.
        if (dot <= imageUrl.lastIndexOf('/')) {
            return imageUrl + "-thumb";
        }
        return imageUrl.substring(0, dot) + "-thumb" + imageUrl.substring(dot);
    }

    // ---- bitmaps ----

    /**
     * The clockwise rotation the photo's EXIF orientation asks for: 0, 90, 180 or 270.
     */
    public static int getRotationDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Mirrored and transposed orientations and a missing tag fall back to 0, as does
                // an unreadable file below.
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Returns the same bitmap when there is nothing to rotate.
     */
    public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
        if (degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Returns a rotated, filtered copy; the source bitmap is not recycled here, so the caller
        // still owns it.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
