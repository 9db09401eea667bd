package com.lormevio.accounting.ad.template;

/**
 * An item of a horizontal scroll template; it shows its picture, title and description and opens its link.
 */
public class HScrollAdItem extends AdItem2 {
}
