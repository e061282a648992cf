/*
 * Plain holder with one public imageLink field, which stays null until a caller assigns it.
 */
package com.dranoria.commons.analytics;

public class ImageItem {
    public String imageLink;

    public ImageItem(){

    }
}
