package com.lormevio.accounting.ad.template;

/**
 * An item of a publicity template; it shows its picture, title and description and opens its link.
 */
public class PublicityAdItem extends AdItem2 {
}
