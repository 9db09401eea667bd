package com.lormevio.accounting.event;

/**
 * Asks the banners to reload.
 */
public class BannerRefreshEvent {
}
