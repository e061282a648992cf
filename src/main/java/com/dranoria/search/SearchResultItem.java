/*
 * Search result holding a title, an EAN, a page count and, through imageLink, the first medium
 * image URL.
 */
package com.dranoria.search;

import android.graphics.Bitmap;

import com.dranoria.commons.analytics.ImageItem;

public class SearchResultItem extends ImageItem {

    public String title;
    public String ean;
    public Bitmap thumbnail;
    public int totalPages;


}
