/*
 * Holds one image name, copied into both fields so either can be read.
 */
package com.lormevio.accounting.event;

/**
 * Posted when the image of a charge changed. Listeners read the image name as imageName or
 * imageUrl; null stands for any image.
 */
public class ChargeChangeEvent {

    public final String imageName;

    public final String imageUrl;

    public ChargeChangeEvent(String imageName) {
        this.imageName = imageName;
        this.imageUrl = imageName;
    }
}
