/*
 * Stores picked images in the app's private "imageUpload" folder and keeps one ImageUpload row per
 * image, holding its content sign, type, reference count, thumbnail and upload flags, local path
 * and an optional date. saveImage reuses a row whose sign and type match and raises its count;
 * otherwise it copies the file under a new UUID and creates a row. The method then lowers the
 * count of the image being replaced. Callers get back an id, prefixed with "date/" when a date is
 * set, and toImageId reduces such ids or file paths to the bare row id. findPendingUpload offers
 * referenced, not-yet-uploaded rows. saveImage and findPendingUpload share a class-level lock.
 */
package com.lormevio.accounting.charge;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lormevio.accounting.dao.ImageDao;
import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ImageUpload;
import com.lormevio.accounting.util.CameraUtils;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.DigestUtil;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.Result;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

public class ImageRepository implements ImageDao {
    @Override
    public Single<String> saveImage(Context context, final String path, @Nullable final String oldImagePath,
                                  final boolean hasThumb, final int type) {
        // Nothing runs until subscription; only the application context is captured for that later
        // work.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> emitter) throws Exception {
                // The sign is null when the path is missing or is not a regular file, so the error
                // is raised before the lock is taken.
                final String sign = computeSign(path);
                if (sign == null) {
                    emitter.onError(new IllegalArgumentException("image file not found!"));
                    return;
                }

                // Shares the class lock with findPendingUpload, so two saves of the same content
                // cannot both miss the lookup and create two rows.
                synchronized (ImageRepository.class) {
                    Dao<ImageUpload, String> dao = DBHelper.getInstance(appContext).getImageUploadDao();

                    ImageUpload imageUpload;
                    //先查找是否存在
                    imageUpload = dao.queryBuilder().where().eq("sign", sign).eq("type", type).and(2).queryForFirst();
                    if (imageUpload != null) {
                        // 有了，增加引用计数
                        imageUpload.setRefCount(imageUpload.getRefCount() + 1);

                        // 如果本次上传的图片要生成缩略图，而之前的图片没有缩略图，则在这里重置，从而导致重新上传
                        if (!imageUpload.isHasThumb() && hasThumb) {
                            imageUpload.setHasThumb(true);
                            imageUpload.setHasUpload(false);
                        }

                        // 如果本地缓存不存在，则拷贝新要上传的图片
                        File imageCache = getLocalImageById(appContext, imageUpload.getImageId()).blockingGet().orNull();
                        if (imageCache == null || !imageCache.exists() || !imageCache.isFile()) {
                            String imagePath = copyImageToUploadDir(appContext, path, imageUpload.getImageId());
                            if (imagePath != null) {
                                imageUpload.setImagePath(imagePath);
                            }
                        }

                        dao.update(imageUpload);
                    } else {
                        // A new image gets a random UUID as its row id, and its file is named with
                        // that id plus the source extension.
                        String imageId = UUID.randomUUID().toString();
                        String dstPath = copyImageToUploadDir(appContext, path, imageId);
                        if (dstPath == null) {
                            emitter.onError(new RuntimeException("can't copy file to upload dir!!!"));
                            return;
                        }
                        imageUpload = new ImageUpload(imageId);
                        // Only type 0 gets a date, and that date becomes the prefix of the id
                        // returned below.
                        if (type == 0) {
                            imageUpload.setImageDate(DateUtil.getDateFormat().format(new Date()));
                        }
                        imageUpload.setImageSign(sign);   //图片签名
                        imageUpload.setImageType(type);   //图片类型
                        imageUpload.setHasThumb(hasThumb);   //指示是否需要处理图片缩略图
                        imageUpload.setImagePath(dstPath);  //图片所有的目录
                        dao.create(imageUpload);
                    }

                    //如果存在原图片，则将原图片的引用计数减1
                    String oldImageId = toImageId(oldImagePath);
                    if (!TextUtils.isEmpty(oldImageId)) {
                        // When the old and new paths resolve to the same row, no decrement is
                        // made, so that row keeps the increment from above.
                        if (!oldImageId.equals(imageUpload.getImageId())) {
                            ImageUpload oldImageUpload = dao.queryForId(oldImageId);
                            // The count never goes below zero here.
                            if (oldImageUpload != null && oldImageUpload.getRefCount() >= 1) {
                                oldImageUpload.setRefCount(oldImageUpload.getRefCount() - 1);
                                dao.update(oldImageUpload);
                            }
                        }
                    }
                    // With date D and id U the caller receives "D/U"; without a date just "U".
                    emitter.onSuccess(!TextUtils.isEmpty(imageUpload.getImageDate()) ? imageUpload.getImageDate() + "/" + imageUpload.getImageId() : imageUpload.getImageId());
                }
            }
        });
    }

    @Override
    public Single<Integer> removeImage(Context context, final String path) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> rxEmitter) throws Exception {
                // Runs without the class lock; a missing row or a count already at zero emits 0
                // and changes nothing, and neither the row nor its file is deleted.
                Dao<ImageUpload, String> dao = DBHelper.getInstance(appContext).getImageUploadDao();
                String imageId = toImageId(path);
                ImageUpload imageUpload = dao.queryForId(imageId);
                int updateCount = 0;
                if (imageUpload != null && imageUpload.getRefCount() > 0) {
                    imageUpload.setRefCount(imageUpload.getRefCount() - 1);
                    updateCount = dao.update(imageUpload);
                }

                rxEmitter.onSuccess(updateCount);
            }
        });
    }

    @Override
    public Single<Integer> retainImage(Context context, final String path) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> rxEmitter) throws Exception {
                // Accepts the same path or "date/id" forms as saveImage, since toImageId strips
                // them.
                Dao<ImageUpload, String> dao = DBHelper.getInstance(appContext).getImageUploadDao();
                String imageId = toImageId(path);
                ImageUpload imageUpload = dao.queryForId(imageId);
                int updateCount = 0;
                // This increments only when the count is already above zero. A row at zero is not
                // revived here; only saveImage raises it from zero.
                if (imageUpload != null && imageUpload.getRefCount() > 0) {
                    imageUpload.setRefCount(imageUpload.getRefCount() + 1);
                    updateCount = dao.update(imageUpload);
                }

                rxEmitter.onSuccess(updateCount);
            }
        });
    }

    @Override
    public Single<Integer> updateImageUpload(Context context, final ImageUpload imageUpload) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> rxEmitter) throws Exception {
                Dao<ImageUpload, String> dao = DBHelper.getInstance(appContext).getImageUploadDao();
                // Writes the passed object as it is and emits the number of rows updated.
                rxEmitter.onSuccess(dao.update(imageUpload));
            }
        });
    }

    @Override
    public Single<Result<ImageUpload>> findPendingUpload(Context context) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Result<ImageUpload>>() {
            @Override
            public void subscribe(SingleEmitter<Result<ImageUpload>> emitter) throws Exception {
                synchronized (ImageRepository.class) {
                    Dao<ImageUpload, String> dao = DBHelper.getInstance(appContext).getImageUploadDao();
                    // Rows whose count has fallen to zero are never offered for upload; when
                    // nothing matches, null is passed to Result.ofNullable.
                    ImageUpload imageUpload = dao.queryBuilder().where().ge("refcount", 1).eq("hasUpload", false).and(2).queryForFirst();
                    emitter.onSuccess(Result.ofNullable(imageUpload));
                }
            }
        });
    }

    @Override
    public Single<Result<File>> getLocalImageById(Context context, final String imageId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Result<File>>() {
            @Override
            public void subscribe(SingleEmitter<Result<File>> emitter) throws Exception {
                // The argument may be a path or "date/id"; lookups and file name matching use the
                // bare id.
                String id = toImageId(imageId);
                Dao<ImageUpload, String> dao = DBHelper.getInstance(appContext).getImageUploadDao();
                ImageUpload imageUpload = dao.queryForId(id);

                Result<File> result = null;
                if (imageUpload != null) {
                    // The stored path is tried first and accepted only if it is an existing
                    // regular file.
                    File localFile = new File(imageUpload.getImagePath());
                    if (localFile.exists() && localFile.isFile()) {
                        result = Result.of(localFile);
                    }
                }
                if (result == null) {
                    //尝试通过id，遍历目录，匹配文件名查找对应的图片
                    new Logger().d("getLocalImageById image path not found!->" + imageId);
                    // Fallback scan: the first name in list order that starts with the id and a
                    // dot wins; list() returns null for a missing folder, which is treated as
                    // empty.
                    File imageUploadDir = new File(appContext.getFilesDir(), "imageUpload");
                    String[] files = imageUploadDir.list();
                    for (String fn : files == null ? new String[0] : files) {
                        if (!fn.startsWith(id + ".")) {
                            continue;
                        }
                        File file = new File(imageUploadDir, fn);
                        result = Result.of(file);
                        break;
                    }

                    if (result == null) {
                        // Searched only when the private upload folder had no match.
                        File imageCacheDir = new File(appContext.getExternalCacheDir(), "cacheImages");

                        files = imageCacheDir.list();
                        for (String fn : files == null ? new String[0] : files) {
                            if (!fn.startsWith(id + ".")) {
                                continue;
                            }
                            File file = new File(imageCacheDir, fn);
                            result = Result.of(file);
                            break;
                        }
                    }

                    if (result == null) {
                        result = Result.empty();
                    }
                }
                emitter.onSuccess(result);
            }
        });
    }

    private static String computeSign(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }

        if (!file.isFile()) {
            return null;
        }

        // Concatenates the MD5 and SHA-256 digests from DigestUtil, so identical bytes give the
        // same sign whatever their path.
        return DigestUtil.digestFile(file, "MD5") + DigestUtil.digestFile(file, "SHA-256");
    }

    /**
     * 如果需要对图片进行改造，请修改此函数!
     *
     * @param context   Context
     * @param srcPath   源图片路径
     * @param imageId   图片id
     * @return 返回本地缓存路径
     */
    private static String copyImageToUploadDir(Context context, String srcPath, String imageId) {
        String dstPath = null;
        // The search starts at length-2 so a trailing dot is not taken as an extension; the dot
        // must also come after the last '/'. Example: "/a/b.jpg" gives "jpg"; "/a.d/b" finds the
        // dot at 2, before the slash at 4, so the extension is "" and the file is named "id.".
        int _pos = srcPath.lastIndexOf('.', srcPath.length() - 2);

        String ext = _pos > 0 && _pos > srcPath.lastIndexOf('/') ? srcPath.substring(_pos + 1) : "";

        String fileName = imageId + "." + ext;
        File imageUploadDir = new File(context.getFilesDir(), "imageUpload");
        //noinspection ResultOfMethodCallIgnored
        imageUploadDir.mkdirs();
        File dstFile = new File(imageUploadDir, fileName);

        // Decoding bounds only fills outWidth and outHeight without allocating pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);

        final int MAX_VALUE = 2560;
        int scale = 1;
        // Doubles the sample size until the longer side fits 2560: for 6000 px, 6000/1 and
        // 6000/2=3000 are too big, 6000/4=1500 fits, so scale is 4.
        while (Math.max(options.outWidth, options.outHeight) / scale > MAX_VALUE) {
            scale *= 2;
        }

        int direction = CameraUtils.getRotationDegree(srcPath);
        // Unscaled, unrotated images are copied byte for byte in their own format; all others are
        // re-encoded as JPEG at quality 100, even if the extension names another format.
        if (scale == 1 && direction == 0) {
            if (MoneyUtils.copyFile(srcPath, dstFile.getPath())) {
                dstPath = dstFile.getPath();
            }
        } else {
            options.inSampleSize = scale;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
            Bitmap dstBitmap = bitmap;
            if (direction != 0) {
                dstBitmap = CameraUtils.rotateBitmap(direction, bitmap);
                // The decoded bitmap is recycled only when rotation produced a separate bitmap.
                if (dstBitmap != bitmap) {
                    bitmap.recycle();
                }
            }

            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(dstFile);
                dstBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
                // The path is set only after writing and flushing succeed; on IOException the
                // method returns null.
                dstPath = dstFile.getPath();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                MoneyUtils.closeQuietly(outputStream);
            }
            dstBitmap.recycle();
        }
        return dstPath;
    }

    /**
     * Example: "x/abc-thumb.jpg" becomes "abc-thumb.jpg", then "abc-thumb", then "abc"; null or
     * empty input is returned unchanged.
     */
    private static String toImageId(String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            return imagePath;
        }
        String imageId;

        int lastPos = imagePath.lastIndexOf('/');
        if (lastPos >= 0) {
            imageId = imagePath.substring(lastPos + 1);
        } else {
            imageId = imagePath;
        }

        // A dot at index 0 or in the last position does not count as an extension separator.
        int lastPos2 = imageId.lastIndexOf('.', imageId.length() - 2);
        if (lastPos2 > 0) {
            imageId = imageId.substring(0, lastPos2);
        }

        if (imageId.endsWith("-thumb")) {
            imageId = imageId.substring(0, imageId.length() - "-thumb".length());
        }

        return imageId;
    }

    @Override
    public Single<Boolean> importChargeImage(Context context, final ChargeImage image) {
        final Context appContext = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
                // A false result means no source file was found; a failed copy is an error
                // instead.
                File imageFile = findAccountImageFile(appContext, image.getImageName());
                if (imageFile == null) {
                    emitter.onSuccess(false);
                    return;
                }

                // Any type other than 2 is stored as 0.
                int type = image.getImageType() == 2 ? 2 : 0;
                String imageId = toImageId(image.getImageId());
                // The file is copied under the imported id, not a new UUID, and no lookup by sign
                // is made.
                String imagePath = copyImageToUploadDir(appContext, imageFile.getAbsolutePath(), imageId);
                if (imagePath == null) {
                    emitter.onError(new RuntimeException("can't copy file to upload dir!!!"));
                    return;
                }

                ImageUpload imageUpload = new ImageUpload(imageId);
                // The sign comes from the copied file, which may differ from the source after
                // scaling, rotation or re-encoding.
                imageUpload.setImageSign(computeSign(imagePath));   //图片签名
                imageUpload.setImageType(type);   //图片类型
                imageUpload.setHasThumb(true);   //指示是否需要处理图片缩略图
                imageUpload.setImagePath(imagePath);  // 图片文件的本地索引

                // 获取图片时间
                int pos = image.getImageId().indexOf('/');
                if (pos > 0) {
                    String imageDate = image.getImageId().substring(0, pos);
                    imageUpload.setImageDate(imageDate);
                }

                DBHelper dbHelper = DBHelper.getInstance(appContext);
                Dao<ImageUpload, String> imageUploadDao = dbHelper.getImageUploadDao();
                // Creates the row without the class lock and without setting a reference count.
                imageUploadDao.create(imageUpload);

                emitter.onSuccess(true);
            }
        });
    }

    /**
     * 在所有可能的位置寻找对应的附件图片
     *
     * @param context   Context类型
     * @param imageName 字符串名字
     * @return 返回图片
     */
    private File findAccountImageFile(Context context, String imageName) {
        // The do/while(false) block lets each failed check break straight to the null return.
        do {
            if (TextUtils.isEmpty(imageName)) {
                break;
            }

            // Anything up to the first '/' is dropped, so "d/name.webp" is looked up as
            // "name.webp".
            int pos = imageName.indexOf('/');
            if (pos > 0) {
                imageName = imageName.substring(pos + 1);
            }
            //尝试在共享SD目录寻找原图片
            File accountImageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "accountImages");
            File imageFile = new File(accountImageDir, imageName);
            if (imageFile.exists() && imageFile.isFile()) {
                return imageFile;
            }

            //如果对应的文件不存在, 则尝试webp->jpg
            if (imageName.endsWith(".webp")) {
                // Falls back to a file with the same base name and a ".jpg" extension in the same
                // folder.
                String alterImageName = imageName.substring(0, imageName.lastIndexOf(".")).concat(".jpg");
                File alterImageFile = new File(accountImageDir, alterImageName);
                if (alterImageFile.exists() && alterImageFile.isFile()) {
                    return alterImageFile;
                }
            }

        } while (false);
        return null;
    }
}
