/*
 * Every template view implements this, so AdView can hand any of them a typed item list and the ad
 * position through one generic call.
 */
package com.lormevio.accounting.ad;

import com.lormevio.accounting.ad.template.AdItem2;

import java.util.List;

/**
 * A view that shows the items of one ad template; pos is the ad position it is shown in, such as
 * "service".
 */
public interface AdView2<T extends AdItem2> {

    void setAds(List<T> items, String pos);

    void setAdPos(String pos);
}
