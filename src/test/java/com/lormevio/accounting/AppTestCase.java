/*
 * Subclasses get the Robolectric application through context(). releaseApp runs after every test:
 * it closes and nulls the two private helper singletons by reflection, clears the current user,
 * and gives the event bus a new serialized subject.
 */
package com.lormevio.accounting;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.SampleDB;
import com.lormevio.accounting.jz.JZApp;

import java.lang.reflect.Field;

import io.reactivex.subjects.PublishSubject;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs a test in the app (JZApp) under Robolectric. Robolectric gives every test a new
 * application and new files, but keeps static fields: the database helpers (the app's and the
 * sample's), the current user and the event bus's subscribers (screens a test left open) are let
 * go after each test so that the next one starts as a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @After
    public void releaseApp() throws Exception {
        // The field names must match the declared fields, or getDeclaredField throws
        // NoSuchFieldException and the test fails after its body has run.
        release(DBHelper.class.getDeclaredField("instance"));
        release(SampleDB.class.getDeclaredField("sampleInstance"));
        JZApp.setCurrentUser(null);
        Field subject = JZApp.EventBus.class.getDeclaredField("subject");
        subject.setAccessible(true);
        // A new subject drops every old subscriber at once. toSerialized lets events be posted to
        // it from several threads.
        subject.set(JZApp.getEBus(), PublishSubject.create().toSerialized());
    }

    private static void release(Field instance) throws Exception {
        instance.setAccessible(true);
        DBHelper helper = (DBHelper) instance.get(null);
        // A null field means the test never opened that database, so there is nothing to close.
        if (helper != null) {
            helper.close();
            instance.set(null, null);
        }
    }
}
