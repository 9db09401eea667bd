package com.lormevio.accounting.ad.template;

/**
 * An item of a block template; it shows its picture, title and description and opens its link.
 */
public class BlockAdItem extends AdItem2 {
}
