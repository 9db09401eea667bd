package com.lormevio.accounting.util;

import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

/**
 * Writes to android.util.Log under a tag. Messages take String.format arguments; a Throwable as
 * the last argument is logged with its stack trace instead of being formatted.
 */
public class Logger {

    private static final String DEFAULT_TAG = "accounting";

    private final String tag;

    public Logger() {
        this(DEFAULT_TAG);
    }

    public Logger(String tag) {
        this.tag = tag;
    }

    /**
     * The one-argument form is static, so it can also be called on the class; it logs under the
     * default tag.
     */
    public static void d(String msg) {
        Log.d(DEFAULT_TAG, String.valueOf(msg));
    }

    public void d(String msg, Object... args) {
        log(Log.DEBUG, msg, args);
    }

    public void debug(String msg, Object... args) {
        log(Log.DEBUG, msg, args);
    }

    public void logFormat(String msg, Object... args) {
        log(Log.DEBUG, msg, args);
    }

    public void info(String msg, Object... args) {
        log(Log.INFO, msg, args);
    }

    public void warn(String msg, Object... args) {
        log(Log.WARN, msg, args);
    }

    public void error(String msg, Object... args) {
        log(Log.ERROR, msg, args);
    }

    private void log(int priority, String msg, Object[] args) {
        Throwable throwable = null;
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            throwable = (Throwable) args[args.length - 1];
            args = Arrays.copyOf(args, args.length - 1);
        }
        String text = args.length > 0 ? String.format(Locale.getDefault(), msg, args) : String.valueOf(msg);
        if (throwable != null) {
            text = text + '\n' + Log.getStackTraceString(throwable);
        }
        Log.println(priority, tag, text);
    }
}
