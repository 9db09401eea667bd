/*
 * Holds one value, the patch address, which getUrl returns unchanged.
 */
package com.lormevio.accounting.net.data;

/**
 * A hot patch for this build; no url means no patch.
 */
public class PatchInfo {

    private String url;

    public String getUrl() {
        return url;
    }
}
