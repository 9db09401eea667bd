package com.lormevio.accounting.ad.template;

/**
 * An item of a scratch template; it shows its picture, title and description and opens its link.
 */
public class ScratchAdItem extends AdItem2 {
}
