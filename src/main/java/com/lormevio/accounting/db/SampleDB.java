package com.lormevio.accounting.db;

import android.content.Context;

/**
 * The sample data set shown to a user who has no records yet: a database of its own, with the
 * same tables as the app's.
 */
public class SampleDB extends DBHelper {

    private static final String SAMPLE_DB_NAME = "sample.db";

    private static SampleDB sampleInstance;

    private SampleDB(Context context) {
        super(context, SAMPLE_DB_NAME);
    }

    public static synchronized DBHelper getInstance(Context context) {
        if (sampleInstance == null) {
            sampleInstance = new SampleDB(context.getApplicationContext());
        }
        return sampleInstance;
    }

    /**
     * Opens the sample database, which creates its tables or upgrades it.
     */
    public static void createOrUpgradeSampleDB(Context context) {
        getInstance(context).getWritableDatabase();
    }
}
