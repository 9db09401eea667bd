package com.lormevio.accounting.dao;

public interface ImageService {
}
