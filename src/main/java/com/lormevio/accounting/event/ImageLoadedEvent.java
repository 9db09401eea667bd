/*
 * Holds only the position of the page whose image loaded.
 */
package com.lormevio.accounting.event;

/**
 * Posted when the image of a page has loaded.
 */
public class ImageLoadedEvent {

    public final int position;

    public ImageLoadedEvent(int position) {
        this.position = position;
    }
}
