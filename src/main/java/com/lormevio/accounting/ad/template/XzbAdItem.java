package com.lormevio.accounting.ad.template;

/**
 * An item of a XZB template; it shows its picture, title and description and opens its link.
 */
public class XzbAdItem extends AdItem2 {
}
