package com.lormevio.accounting;

public final class BuildConfig {
    public static final boolean DEBUG = BuildFlags.debugEnabled;
}
