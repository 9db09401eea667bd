/*
 * Base of every template item class. jsoniter binds the annotated keys. AdTitleListView reads the
 * title, image and description, and hands the whole item to AdManager.openAd when it is tapped.
 */
package com.lormevio.accounting.ad.template;

import com.jsoniter.annotation.JsonProperty;

import java.util.Map;

/**
 * What every ad item of a template holds: its title, its picture (image_url) and description, the
 * link AdManager.openAd opens, the other link AdManager.openAdFallback opens, and the query
 * parameters added to either.
 */
public class AdItem2 {

    @JsonProperty("title")
    private String title;

    /**
     * Passed through MoneyUtils.formatImageUrl before loading; an empty value hides the image
     * view.
     */
    @JsonProperty("image_url")
    private String imageUrl;

    @JsonProperty("desc")
    private String desc;

    @JsonProperty("url")
    private String url;

    @JsonProperty("fallback_url")
    private String fallbackUrl;

    /**
     * Stays null when the JSON has no params key, since no default is assigned.
     */
    @JsonProperty("params")
    private Map<String, String> params;

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDesc() {
        return desc;
    }

    public String getUrl() {
        return url;
    }

    public String getFallbackUrl() {
        return fallbackUrl;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
