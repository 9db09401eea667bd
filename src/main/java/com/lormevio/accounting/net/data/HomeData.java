/*
 * Holds the home screen payload, which jsoniter fills: one banner with an image, a link and a
 * visibility state, plus two lists of items that carry only an image. Any field the server leaves
 * out stays null, so the banner and the lists can each be null.
 */
package com.lormevio.accounting.net.data;

import java.util.List;

/**
 * The home screen's banner and its items, as the server sends them.
 */
public class HomeData {

    private BannerInfo banner;
    private List<BannerItem> bannerItems;
    private List<BannerSubItem> subItems;

    public BannerInfo getBanner() {
        return banner;
    }

    public List<BannerItem> getBannerItems() {
        return bannerItems;
    }

    public List<BannerSubItem> getSubItems() {
        return subItems;
    }

    /**
     * state is kept as a String, so it must be compared with the string "0", not with a number.
     */
    public static class BannerInfo {
        private String imageUrl;
        private String linkUrl;
        // "0" hides the banner.
        private String state;

        public String getImageUrl() {
            return imageUrl;
        }

        public String getLinkUrl() {
            return linkUrl;
        }

        public String getState() {
            return state;
        }
    }

    public static class BannerItem {
        private String imageUrl;

        public String getImageUrl() {
            return imageUrl;
        }
    }

    public static class BannerSubItem {
        private String imageUrl;

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
