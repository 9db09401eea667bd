/*
 * Three names for one unchecked cast of findViewById: a wrong target type throws
 * ClassCastException at the caller's assignment, and an id that is not found gives null.
 */
package com.lormevio.accounting.adapter;

import android.view.View;

/**
 * Typed view lookup: the result takes the type the caller assigns it to.
 */
public class ViewUtils {

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View root, int id) {
        return (T) root.findViewById(id);
    }

    public static <T extends View> T get(View root, int id) {
        return findView(root, id);
    }

    public static <T extends View> T findById(View root, int id) {
        return findView(root, id);
    }
}
