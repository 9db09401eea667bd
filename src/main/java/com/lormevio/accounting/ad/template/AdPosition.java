/*
 * One entry in a service page's position list, bound by jsoniter. Each position carries its own
 * template list, which can be given to AdView.showAds like any other list of templates.
 */
package com.lormevio.accounting.ad.template;

import com.jsoniter.annotation.JsonProperty;

import java.util.List;

/**
 * One position of a service page: type 1 shows its templates on the page, type 2 is a tab of the
 * page's ad pager, with a title and a subtitle.
 */
public class AdPosition {

    @JsonProperty("order")
    private int order;

    @JsonProperty("type")
    private int type;

    @JsonProperty("title")
    private String title;

    @JsonProperty("sub_title")
    private String subTitle;

    /**
     * Null when the JSON has no templates key; AdView.showAds accepts null and then shows nothing.
     */
    @JsonProperty("templates")
    private List<AdTemplate> templates;

    public int getOrder() {
        return order;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public List<AdTemplate> getTemplates() {
        return templates;
    }
}
