package com.lormevio.accounting.ad.template;

/**
 * An item of a XZB template; it shows its title and opens its link.
 */
public class XzbAdItem extends AdItem2 {
}
