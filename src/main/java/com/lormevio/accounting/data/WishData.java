package com.lormevio.accounting.data;

/**
 * What WishDao.getWishData reads for a user; no first-commit code reads its parts yet.
 */
public class WishData {
}
