package com.lormevio.accounting.ad.template;

/**
 * An item of a text link template; it shows its title as a link and opens it.
 */
public class TextLinkAdItem extends AdItem2 {
}
