/*
 * Adds banner-specific fields to the shared item fields, each filled by jsoniter from the JSON key
 * named in its annotation. There are getters only, so the values come from JSON binding alone.
 */
package com.lormevio.accounting.ad.template;

import com.jsoniter.annotation.JsonProperty;

/**
 * An item of a banner template: a picture only (image_url), or a card with a background, label,
 * amount and texts. theme is the heading shown above the item, if any.
 */
public class AdItem extends AdItem2 {

    @JsonProperty("order")
    private int order;

    /**
     * Read by AdThemeTitle; a missing or empty theme hides the heading.
     */
    @JsonProperty("theme")
    private String theme;

    @JsonProperty("label")
    private String label;

    @JsonProperty("bg_image")
    private String bgImage;

    /**
     * money and its description and unit are strings, so they are kept exactly as the JSON sends
     * them.
     */
    @JsonProperty("money")
    private String money;

    @JsonProperty("money_desc")
    private String moneyDesc;

    @JsonProperty("money_unit")
    private String moneyUnit;

    @JsonProperty("memo")
    private String memo;

    public int getOrder() {
        return order;
    }

    public String getTheme() {
        return theme;
    }

    public String getLabel() {
        return label;
    }

    public String getBgImage() {
        return bgImage;
    }

    public String getMoney() {
        return money;
    }

    public String getMoneyDesc() {
        return moneyDesc;
    }

    public String getMoneyUnit() {
        return moneyUnit;
    }

    public String getMemo() {
        return memo;
    }
}
