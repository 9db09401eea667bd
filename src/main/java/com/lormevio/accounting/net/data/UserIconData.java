/*
 * Read-only holder of one string, which getIcon returns unchanged.
 */
package com.lormevio.accounting.net.data;

/**
 * The address of an uploaded user icon.
 */
public class UserIconData {

    private String icon;

    public String getIcon() {
        return icon;
    }
}
