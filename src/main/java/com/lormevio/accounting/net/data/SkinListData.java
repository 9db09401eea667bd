/*
 * Wraps the SkinDetailData list a reply carries; getSkinList returns that list itself, not a copy.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.SkinDetailData;

import java.util.List;

/**
 * The skins the server offers.
 */
public class SkinListData {

    private List<SkinDetailData> skinList;

    public List<SkinDetailData> getSkinList() {
        return skinList;
    }
}
