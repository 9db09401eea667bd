package com.lormevio.accounting.dao;

public interface ImageDao extends ImageService {
}
