/*
 * Holds the about-us payload, which jsoniter reads into its single field.
 */
package com.lormevio.accounting.net.data;

/**
 * The app's contact details; qqGroup is the key for joining its QQ group.
 */
public class AboutUsData {

    private String qqGroup;

    public String getQqGroup() {
        return qqGroup;
    }
}
