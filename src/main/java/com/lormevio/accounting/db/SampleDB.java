/*
 * Builds a second SQLite database, sample.db, with DBHelper's tables, and fills it once with a
 * sample user's rows. getInstance keeps one helper for the whole application.
 * createOrUpgradeSampleDB opens it for writing, which makes SQLiteOpenHelper call onCreate on the
 * first open. onCreate adds the user and its extra row. It then reads the raw JSON through
 * GenerateDefaultUserData.readRows and stores accounts, book types, members and bill types, then
 * the date-shifted charges and finally the member charges.
 */
package com.lormevio.accounting.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.lormevio.accounting.R;
import com.lormevio.accounting.data.SyncFileWriter;
import com.lormevio.accounting.util.DateUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The sample data set shown to a user who has no records yet: a database of its own, with the
 * same tables as the app's, that holds the sample user of res/raw/sample_data.json (in the sync
 * file's form, {userId} standing for the sample user's id): its book, bill types, member, cash
 * account and charges over a few months. The charges move so that the last one falls on the day
 * the database is made.
 */
public class SampleDB extends DBHelper {

    private static final String SAMPLE_DB_NAME = "sample.db";

    /**
     * Passed to readRows for the placeholder and used as the sample user's key.
     */
    private static final String SAMPLE_USER_ID = "81f31c02-c888-4e70-8c81-62fd0da56859";

    /**
     * Set only inside the synchronized getInstance.
     */
    private static SampleDB sampleInstance;

    private final Context context;

    private SampleDB(Context context) {
        super(context, SAMPLE_DB_NAME);
        this.context = context;
    }

    public static synchronized DBHelper getInstance(Context context) {
        if (sampleInstance == null) {
            // Keeps the application context, so the singleton never holds on to an Activity.
            sampleInstance = new SampleDB(context.getApplicationContext());
        }
        return sampleInstance;
    }

    /**
     * Opens the sample database, which creates its tables and rows or upgrades it.
     */
    public static void createOrUpgradeSampleDB(Context context) {
        getInstance(context).getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Creates the tables first, because every insert below needs them.
        super.onCreate(database, connectionSource);
        try {
            // DBHelper's upgrade runs this again on a database that holds the rows already
            if (getUserDao().countOf() > 0) {
                return;
            }
            User user = new User(SAMPLE_USER_ID);
            // User(String) also builds the UserExtra. It is saved before the user row, whose
            // cuserextra column points at it.
            getUserExtraDao().create(user.getUserExtra());
            getUserDao().create(user);
            SyncFileWriter rows = GenerateDefaultUserData.readRows(context, R.raw.sample_data, SAMPLE_USER_ID);
            create(getFundAccountDao(), rows.readFundAccounts());
            create(getBooksTypeDao(), rows.readBooksType());
            create(getMemberDao(), rows.readSequencer());
            create(getUserBillTypeDao(), rows.readScheduler());
            List<UserCharge> charges = new ArrayList<>();
            Date last = null;
            // Collects every charge while tracking the latest date; charges on 1 March and 20
            // March leave last at 20 March.
            for (Iterator<UserCharge> sample = rows.readDataSync(); sample.hasNext(); ) {
                UserCharge charge = sample.next();
                charges.add(charge);
                last = last == null || charge.getDate().after(last) ? charge.getDate() : last;
            }
            // Every charge moves by this same offset, so the gaps between them stay the same. If
            // daysBetween gives 5, a charge on 1 March moves to 6 March and one on 20 March moves
            // to 25 March.
            int days = DateUtil.daysBetween(last, new Date());
            for (UserCharge charge : charges) {
                // Calendar carries across month ends: in a non-leap year, 28 February plus 5 days
                // is 5 March.
                Calendar day = Calendar.getInstance();
                day.setTime(charge.getDate());
                day.add(Calendar.DAY_OF_MONTH, days);
                charge.setDate(day.getTime());
            }
            // Charges go in before member charges, which refer to them by charge id.
            create(getUserChargeDao(), charges.iterator());
            create(getMemberChargeDao(), rows.readChargeSync());
        } catch (SQLException e) {
            // onCreate cannot throw the checked SQLException, so it is wrapped.
            throw new RuntimeException(e);
        }
    }

    /**
     * Stores each row in iterator order. The first create that fails throws and ends the loop.
     */
    private static <T> void create(Dao<T, ?> dao, Iterator<T> rows) throws SQLException {
        while (rows.hasNext()) {
            dao.create(rows.next());
        }
    }
}
