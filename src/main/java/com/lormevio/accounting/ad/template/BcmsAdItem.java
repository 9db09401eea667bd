/*
 * Extends the banner item with the loan card's own fields, all bound by jsoniter from the keys
 * named in the annotations. Because it inherits AdItem, a BCMS item also has a title, link, theme
 * and money fields, so it can be opened and given a heading like any banner item.
 */
package com.lormevio.accounting.ad.template;

import com.jsoniter.annotation.JsonProperty;

/**
 * An item of a BCMS (loan) template: icon, name, an amount with its explanation, up to four
 * lines of opinion text and a button text. A highlighted item shows its top line in bold.
 */
public class BcmsAdItem extends AdItem {

    @JsonProperty("icon")
    private String icon;

    @JsonProperty("name")
    private String name;

    /**
     * num is a string rather than a number, so whatever text the JSON sends is kept as it is.
     */
    @JsonProperty("num")
    private String num;

    @JsonProperty("num_explain")
    private String numExplain;

    @JsonProperty("opi_top")
    private String opiTop;

    @JsonProperty("opi_below")
    private String opiBelow;

    @JsonProperty("opi_left")
    private String opiLeft;

    @JsonProperty("opi_right")
    private String opiRight;

    @JsonProperty("btn")
    private String btn;

    /**
     * When the key is absent, this keeps Java's default of false, so an item is shown plain unless
     * the JSON flags it.
     */
    @JsonProperty("highlight")
    private boolean highlight;

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getNum() {
        return num;
    }

    public String getNumExplain() {
        return numExplain;
    }

    public String getOpiTop() {
        return opiTop;
    }

    public String getOpiBelow() {
        return opiBelow;
    }

    public String getOpiLeft() {
        return opiLeft;
    }

    public String getOpiRight() {
        return opiRight;
    }

    public String getBtn() {
        return btn;
    }

    public boolean isHighlight() {
        return highlight;
    }
}
