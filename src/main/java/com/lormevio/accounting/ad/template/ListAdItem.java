package com.lormevio.accounting.ad.template;

/**
 * An item of a list template; it shows its picture, title and description and opens its link.
 */
public class ListAdItem extends AdItem2 {
}
