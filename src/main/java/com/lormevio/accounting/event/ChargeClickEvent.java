/*
 * Pairs the clicked image, as a Parcelable, with a flag saying whether to offer saving it.
 */
package com.lormevio.accounting.event;

import android.os.Parcelable;

/**
 * Posted when an image page is clicked; showSave asks for the save dialog of that image.
 */
public class ChargeClickEvent {

    public final Parcelable image;

    public final boolean showSave;

    public ChargeClickEvent(Parcelable image, boolean showSave) {
        this.image = image;
        this.showSave = showSave;
    }
}
