package com.lormevio.accounting.ad.template;

/**
 * An item of a check template; it shows its picture, title and description and opens its link.
 */
public class CheckAdItem extends AdItem2 {
}
