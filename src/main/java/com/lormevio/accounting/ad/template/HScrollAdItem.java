package com.lormevio.accounting.ad.template;

/**
 * An item of a horizontal scroll template; it shows its title and opens its link.
 */
public class HScrollAdItem extends AdItem2 {
}
