/*
 * Checks how the image store keeps photos attached to charges. saveImage copies a photo file into
 * local storage under an image id, and saving the same photo again gives the same id. A pending
 * upload counts how many charges hold that image, and saving a charge with or without the image
 * url changes that count. removeImage drops the last hold so nothing is left to upload. photo()
 * writes the photo files to the cache dir, and attach() sets their urls on a charge before it is
 * saved.
 */
package com.lormevio.accounting.charge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lormevio.accounting.dao.ChargeRepository;
import com.lormevio.accounting.dao.ImageDao;
import com.lormevio.accounting.db.ImageUpload;
import com.lormevio.accounting.db.UserCharge;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

public class ImageRepositoryTest extends ChargeTestCase {

    /**
     * Five known bytes, so a copy can be compared byte for byte with the file that was written.
     */
    private static final byte[] PHOTO = {1, 2, 3, 4, 5};

    /**
     * One photo attached to two charges is stored once and counted twice; it is offered for upload
     * until no charge holds it.
     */
    @Test
    public void aPhotoAttachedToChargesIsKeptOnceAndCountedByUse() throws Exception {
        ImageDao images = daos.getLedger();
        ChargeRepository records = daos.getDataSync();
        String photo = photo("receipt.jpg");
        String imageId = images.saveImage(context(), photo, null, true, 0).blockingGet();
        // The local copy has exactly the bytes of the photo file.
        assertArrayEquals(PHOTO, Files.readAllBytes(images.getLocalImageById(context(), imageId).blockingGet().get().toPath()));
        UserCharge meal = attach(charge("1001", 30, "2026-05-10", cash), imageId);
        records.saveCharge(context(), meal, false).blockingGet();
        // The stored charge keeps the url that attach() built from the id.
        assertEquals(imageId + ".webp", records.getChargeById(context(), meal.getChargeId()).blockingGet().get().getImgUrl());

        String again = images.saveImage(context(), photo, null, true, 0).blockingGet();
        // Saving the unchanged file again finds the stored image and gives the same id instead of
        // a second copy.
        assertEquals(imageId, again);
        UserCharge taxi = attach(charge("1002", 12, "2026-05-10", cash), again);
        records.saveCharge(context(), taxi, false).blockingGet();
        // Two charges now hold the image, so the one pending upload counts 2.
        ImageUpload pending = images.findPendingUpload(context()).blockingGet().get();
        assertTrue(imageId.endsWith(pending.getImageId()));
        assertEquals(2, pending.getRefCount());

        UserCharge stored = records.getChargeById(context(), meal.getChargeId()).blockingGet().get();
        // Clearing both urls and saving again drops the meal's hold, leaving a count of 1 for the
        // taxi.
        stored.setImgUrl(null);
        stored.setImgThumbUrl(null);
        records.saveCharge(context(), stored, false).blockingGet();
        assertEquals(1, images.findPendingUpload(context()).blockingGet().get().getRefCount());
        // Removing by the taxi's url gives 1; with no charge left holding the image, the pending
        // upload is gone.
        assertEquals(1, (int) images.removeImage(context(), taxi.getImgUrl()).blockingGet());
        assertFalse(images.findPendingUpload(context()).blockingGet().isPresent());
    }

    @Test
    public void aPhotoThatIsNotThereIsRefused() {
        try {
            // The file was never written, so saveImage refuses it.
            daos.getLedger().saveImage(context(), new File(context().getCacheDir(), "gone.jpg").getPath(), null, true, 0)
                    .blockingGet();
            fail();
        } catch (IllegalArgumentException expected) {
            // image file not found
        }
        // Removing an image that does not exist changes nothing and gives 0.
        assertEquals(0, (int) daos.getLedger().removeImage(context(), "2026-05-10/no-such-image.webp").blockingGet());
    }

    /**
     * The same photo again after its local copy was removed: the copy is made anew under the same
     * image id.
     */
    @Test
    public void aPhotoWhoseLocalCopyIsGoneIsCopiedAgain() throws Exception {
        ImageDao images = daos.getLedger();
        String photo = photo("receipt.jpg");
        String imageId = images.saveImage(context(), photo, null, true, 0).blockingGet();
        // Only the file is deleted; the stored image record stays, so the next save finds its id.
        assertTrue(images.getLocalImageById(context(), imageId).blockingGet().get().delete());
        // The same id comes back, and the file is written again with the photo's bytes.
        assertEquals(imageId, images.saveImage(context(), photo, null, true, 0).blockingGet());
        assertArrayEquals(PHOTO, Files.readAllBytes(images.getLocalImageById(context(), imageId).blockingGet().get().toPath()));
    }

    private String photo(String name) throws Exception {
        // Writing under the same name replaces any earlier contents of the file.
        File file = new File(context().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(PHOTO);
        out.close();
        return file.getPath();
    }

    /**
     * As the record screen names the picture and its thumbnail after the image id.
     */
    private UserCharge attach(UserCharge charge, String imageId) {
        charge.setImgUrl(imageId + ".webp");
        charge.setImgThumbUrl(imageId + "-thumb.webp");
        return charge;
    }
}
