/*
 * Base class for tests that open the main screen against a local HTTP server: a subclass assigns
 * both fields during its test, and this class closes both after the test.
 */
package com.lormevio.accounting.jz;

import com.lormevio.accounting.AppTestCase;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;

/**
 * A test that opens the main screen with the server stand-in: both are closed after it.
 */
public abstract class MainScreenTestCase extends AppTestCase {

    protected HttpServer server;
    protected ActivityController<MainActivity> main;

    /**
     * The main activity is destroyed first and the server is then stopped at once, with a delay of
     * zero.
     */
    @After
    public void closeMain() {
        main.destroy();
        server.stop(0);
    }
}
