/*
 * Adds icon_url to the shared item fields; whether a notice is shown depends only on its inherited
 * url, never on the icon.
 */
package com.lormevio.accounting.ad.template;

import android.text.TextUtils;

import com.jsoniter.annotation.JsonProperty;

/**
 * An item of a notice template: a one-line title with an icon.
 */
public class NoticeAdItem extends AdItem2 {

    @JsonProperty("icon_url")
    private String iconUrl;

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * A notice is shown only when it has a link to open.
     */
    public boolean isValid() {
        // TextUtils.isEmpty is true for both null and an empty string, so a missing url key also
        // makes the notice invalid.
        return !TextUtils.isEmpty(getUrl());
    }
}
