package com.lormevio.accounting.dao;

/**
 * The name DaoProvider holds ImageRepository under; the members are ImageService's.
 */
public interface ImageDao extends ImageService {
}
