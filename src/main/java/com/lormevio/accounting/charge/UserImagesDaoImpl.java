/*
 * Reads and writes the image rows attached to records, and takes part in their sync. saveImages
 * runs through VersionedRows.write, which reads the user's max version and then, in one locked
 * transaction, stamps every image with that version + 1 and one write time. Sync reads, merges and
 * deletes also go to VersionedRows.
 */
package com.lormevio.accounting.charge;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import android.content.Context;

import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.dao.UserImagesDao;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserImages;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 附加图片 of expense claims and loans, found by their pid. Writes stamp version = max version + 1
 * and a write time; operation type 0 on insert, 1 on update. Queries skip rows with operatortype
 * 2.
 */
public class UserImagesDaoImpl implements UserImagesDao {

    private final VersionProvider versionProvider;

    public UserImagesDaoImpl(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    /**
     * The live images of the record pid, in the order of their ids.
     */
    @Override
    public Single<List<UserImages>> getUserImages(Context context, final String pid) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<UserImages>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserImages>> emitter) throws Exception {
                // and(2) joins the two clauses before it, the pid match and the not-deleted test;
                // results are sorted by image id, ascending.
                emitter.onSuccess(DBHelper.getInstance(appContext).getUserImagesDao().queryBuilder()
                        .orderBy(UserImages.C_IMAGE_ID, true).where().eq(UserImages.C_PID, pid)
                        .ne(UserImages.C_OPERATOR_TYPE, 2).and(2).query());
            }
        });
    }

    /**
     * Inserts new images (operation type 0) and updates stored ones (1). Emits the rows written.
     */
    @Override
    public Single<Integer> saveImages(Context context, final List<UserImages> imagesList) {
        // An empty list writes nothing and needs no user id, which would otherwise be read from
        // its first element.
        if (imagesList.isEmpty()) {
            return Single.just(0);
        }
        // The whole list is stamped with the version of the first image's user, so every image in
        // one call gets that same version.
        return VersionedRows.write(versionProvider, context, VersionedRows.userIdOf(context, imagesList.get(0)), new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                Dao<UserImages, String> dao = helper.getUserImagesDao();
                int count = 0;
                for (UserImages images : imagesList) {
                    // idExists is checked before save so the operation type shows insert (0) or
                    // update (1). For example, a list of one new and one stored image writes types
                    // 0 and 1 and emits 2.
                    count += VersionedRows.save(dao, images, version, dao.idExists(images.getImageId()) ? 1 : 0, writeDate);
                }
                return count;
            }
        });
    }

    @Override
    public List<UserImages> getSyncData(Context context, String userId, long version) throws SQLException {
        return VersionedRows.changedRows(DBHelper.getInstance(context).getUserImagesDao(), userId, version);
    }

    @Override
    public boolean mergeSyncData(Context context, Iterator<UserImages> iterator, long minVersion, long maxVersion) {
        // Local rows above minVersion are restamped to maxVersion + 1 before the server's rows are
        // merged by write time.
        return VersionedRows.merge(context, UserImages.class, iterator, minVersion, maxVersion);
    }

    /**
     * Deletes every row of the user outright; returns how many.
     */
    @Override
    public int deleteUserData(Context context, String userId) throws SQLException {
        return VersionedRows.deleteRows(DBHelper.getInstance(context).getUserImagesDao(), userId);
    }
}
