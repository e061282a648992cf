package com.dranoria.barcode.search;

/**
 * The product summary.
 */
public class ProductSummary {
    
    /** The title of product. */
    public String title = "";
    
    /** The description of product. */
    public String description = "";
    
    /** The image URL of product. */
    public String imageURL = "";
    
    /** The cached image name. */
    public String cachedImageName = "";
    
    /** The barcode string. */
    public String barcode = "";
    
    /** Currency code */
    public String currencyCode = "";
    
    /** The barcode type. */
    public String barcodeType="";
    
    /** The favorite flag. */
    public int isFav;

    /**
     * Count of online prices; 0 until set.
     */
    public int onelineCount;//# of online price
    
    /**
     * Count of local prices; 0 until set.
     */
    public int localCount;//# of local price.
}
