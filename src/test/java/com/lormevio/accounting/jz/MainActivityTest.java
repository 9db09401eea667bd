/*
 * Opens MainActivity under Robolectric against a local HTTP server from StartApp and checks the
 * drawer's book list and the home banner. Its static helpers for opening, settling, finding
 * fragments and rows, and sliding the drawer are imported by the other screen tests. Background
 * work is driven by looping StartApp.runStartedServices instead of waiting on real time. A test
 * that starts a server keeps it in the field, so the @After hook stops it.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.saveCharge;
import static com.lormevio.accounting.jz.AddRecordActivityTest.shows;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.StartApp;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.DateUtil;
import com.sun.net.httpserver.HttpServer;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The main screen as StartActivity opens it, with the server stand-in of StartApp; the helpers
 * here serve the tests of its tabs too.
 */
public class MainActivityTest extends AppTestCase {

    /**
     * Set by each test that starts a server; a test that stops the server itself sets this back to
     * null.
     */
    private HttpServer server;

    /**
     * Starts the stand-in server and points the app at it, as StartApp does.
     */
    static HttpServer standIn() throws Exception {
        HttpServer server = StartApp.stubsServer();
        // From here on the app's domain is the local server's port.
        AppConfig.setDomain("http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /**
     * Opens MainActivity with the intent StartActivity starts it with, and runs the services it
     * starts until its first loads are done.
     */
    static ActivityController<MainActivity> openMain(Context context) throws Exception {
        // setup() takes the activity through create, start and resume before the first settle.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class)).setup();
        settleMain();
        return main;
    }

    static void settleMain() throws Exception {
        // A fixed number of passes with no condition; work running on other threads needs
        // waitForMain instead.
        for (int i = 0; i < 5; i++) {
            StartApp.runStartedServices();
        }
    }

    /**
     * Settles the app until the condition holds, for work on the IO threads; a few seconds at most.
     */
    static void waitForMain(BooleanSupplier condition) throws Exception {
        // At most 200 passes with a 20 ms sleep each, about four seconds, stopping as soon as the
        // condition holds; the final assert fails the test if it never does.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            StartApp.runStartedServices();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The first attached support fragment of the given class; an AssertionError names the class
     * when none is found.
     */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * The frames the screen would draw while the drawer slides, until it comes to rest.
     */
    static void slide(DrawerLayout drawerLayout) {
        // Twenty 50 ms steps, a second of looper time, each followed by computeScroll so the
        // drawer's scroller moves on.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawerLayout.computeScroll();
        }
    }

    /**
     * The drawer's list of the user's own books (the one beside the share books).
     */
    static ViewGroup ownBooks(MainActivity main) {
        // The account page also has a view with the id account_books, its book icon; searching
        // from the share list's parent finds the drawer's list instead.
        return ((View) main.findViewById(R.id.account_books_share).getParent()).findViewById(R.id.account_books);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @After
    public void stopStandIn() {
        // Null when no server was started or the test stopped it itself.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void drawerListsTheBooksAndATapSwitchesTheCurrentOne() throws Exception {
        String userId = userWithDefaults(context());
        // A charge of 30 dated today, which the account page lists as 午饭 and the drawer counts
        // under 日常账本.
        saveCharge(context(), userId, "1001", userId + "-1", 30, DateUtil.formatDate(new Date()), "午饭", null);
        server = standIn();
        ActivityController<MainActivity> controller = openMain(context());
        MainActivity main = controller.get();
        View account = fragment(main, AccountFragment.class).getView();
        assertTrue(shows(account.findViewById(R.id.account_list), "午饭"));

        // the book icon of the account page opens the drawer
        account.findViewById(R.id.account_books).performClick();
        settleMain();
        DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
        // The drawer animates, so its frames run before isDrawerOpen is asked.
        slide(drawerLayout);
        assertTrue(drawerLayout.isDrawerOpen(Gravity.START));
        ViewGroup books = ownBooks(main);
        View daily = row(books, "日常账本");
        assertEquals("支出 30.00", text(daily, R.id.book_out));
        assertEquals("收入 0.00", text(daily, R.id.book_in));
        // Only the current book carries the mark.
        assertEquals(View.VISIBLE, daily.findViewById(R.id.book_current).getVisibility());
        View expense = row(books, "报销账本");
        assertEquals(View.GONE, expense.findViewById(R.id.book_current).getVisibility());
        // The drawer's total across all books is just this charge.
        assertEquals("30.00", text(drawerLayout, R.id.all_books_total_out));

        // A tap switches the book and closes the drawer.
        expense.performClick();
        settleMain();
        slide(drawerLayout);
        assertFalse(drawerLayout.isDrawerOpen(Gravity.START));
        assertEquals(View.VISIBLE, row(books, "报销账本").findViewById(R.id.book_current).getVisibility());
        assertEquals(View.GONE, row(books, "日常账本").findViewById(R.id.book_current).getVisibility());
        // Both the in-memory current user and the stored UserExtra point at the book whose id is
        // the user id plus _expense.
        assertEquals(userId + "_expense", JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId());
        assertEquals(userId + "_expense", DBHelper.getInstance(context()).getUserExtraDao().queryForId(userId)
                .getAccountBook().getBooksId());
        // the account page now shows the empty book
        assertEquals(View.VISIBLE, account.findViewById(R.id.empty_list_main).getVisibility());
        assertEquals("0.00", text(account, R.id.spend_money));
        controller.destroy();
    }

    @Test
    public void bannerComesFromTheStandInAndFromTheCacheWhenItIsDown() throws Exception {
        userWithDefaults(context());
        server = standIn();
        // The expected image URL sits on the server's own port.
        String bannerUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/banner.png";
        ActivityController<MainActivity> first = openMain(context());
        // The home data loads off the main thread, so this polls instead of settling a fixed
        // number of times.
        waitForMain(() -> first.get().getHomeData() != null
                && first.get().findViewById(R.id.main_fl_banner).getVisibility() == View.VISIBLE);
        assertEquals(bannerUrl, first.get().getHomeData().getBanner().getImageUrl());
        // The first load leaves a cached copy in jz_banner.json in the app's files directory.
        assertTrue(new File(context().getFilesDir(), "jz_banner.json").isFile());
        first.destroy();

        // offline, no request's failure (an IOException) reaches RxJava's global handler (on a phone it kills the app)
        server.stop(0);
        // Nulled so that stopStandIn does not stop it again.
        server = null;
        List<Throwable> unhandled = new ArrayList<>();
        // Records each error that reaches RxJava's global handler with an IOException anywhere in
        // its cause chain.
        RxJavaPlugins.setErrorHandler(e -> {
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof IOException) {
                    unhandled.add(e);
                }
            }
        });
        try {
            ActivityController<MainActivity> second = openMain(context());
            waitForMain(() -> second.get().getHomeData() != null);
            // With the server stopped, the same URL can only come from the cache.
            assertEquals(bannerUrl, second.get().getHomeData().getBanner().getImageUrl());
            second.destroy();
        } finally {
            // In finally, so the default handler is restored even when the second run fails.
            RxJavaPlugins.reset();
        }
        // Compared as a string so that a failure prints the errors that got through.
        assertEquals("[]", unhandled.toString());
    }
}
