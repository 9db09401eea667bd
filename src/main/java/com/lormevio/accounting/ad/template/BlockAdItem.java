package com.lormevio.accounting.ad.template;

/**
 * An item of a block template; it shows its title and opens its link.
 */
public class BlockAdItem extends AdItem2 {
}
