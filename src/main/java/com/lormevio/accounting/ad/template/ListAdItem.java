package com.lormevio.accounting.ad.template;

/**
 * An item of a list template; it shows its title and opens its link.
 */
public class ListAdItem extends AdItem2 {
}
