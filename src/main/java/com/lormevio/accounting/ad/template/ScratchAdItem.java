package com.lormevio.accounting.ad.template;

/**
 * An item of a scratch template; it shows its title and opens its link.
 */
public class ScratchAdItem extends AdItem2 {
}
