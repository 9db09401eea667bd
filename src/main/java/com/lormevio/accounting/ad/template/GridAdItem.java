package com.lormevio.accounting.ad.template;

/**
 * An item of a grid template; it shows its picture, title and description and opens its link.
 */
public class GridAdItem extends AdItem2 {
}
