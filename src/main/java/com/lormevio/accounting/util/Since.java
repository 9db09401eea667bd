/*
 * Kept at run time, so the version can be read by reflection.
 */
package com.lormevio.accounting.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks the database version in which a table or column was added.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Since {
    double version();
}
