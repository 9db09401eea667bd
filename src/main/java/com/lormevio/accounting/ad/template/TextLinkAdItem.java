package com.lormevio.accounting.ad.template;

/**
 * An item of a text link template; it shows its title and opens its link.
 */
public class TextLinkAdItem extends AdItem2 {
}
