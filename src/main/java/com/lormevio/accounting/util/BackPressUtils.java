/*
 * Only a namespace for a nested callback interface whose one method returns a boolean; the class
 * has no members of its own.
 */
package com.lormevio.accounting.util;

public class BackPressUtils {

    /**
     * Held by a list adapter, which calls it when the end of its rows is reached; AccountFragment
     * answers by loading the next page. Returns true when the call was handled.
     */
    public interface BackPressListener {
        boolean onBackPressed();
    }
}
