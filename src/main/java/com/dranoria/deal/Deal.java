package com.dranoria.deal;

import com.dranoria.commons.analytics.ImageItem;

public class Deal extends ImageItem{
    public String title; //The title of the deal.
    public String link; //The URL of the deal.
    public String description; //A description of the deal.
    public String currentPrice; //The price of the deal.
    public String merchant; //The name of the merchant
    public String originalPrice; //The original price of the product
    public String category; //The product category of the deal.
    /**
     * DealStore parses this with MM/dd/yyyy, and DealParser turns dashes into slashes to fit that
     * pattern.
     */
    public String expDate; //The date that the deal expires (MM/dd/yyyy).
    public String instore; //Whether the deal applies in stores.
    public String web; //Whether the deal applies online.
    public String keyword; //The highlight of the deal
    public String dealID; //The deal ID
    public String rank; //The rank of the deal
    public boolean validate;
    
    /**
     * Every string field starts as "" rather than null, so readers can call methods on fields the
     * feed never supplied. validate stays false until DealParser sets it.
     */
    public Deal(){
    	title = "";
        link = ""; 
        description = "";
        currentPrice="";
        merchant = "";
        originalPrice = ""; 
        category = ""; 
        expDate = "";
        instore = ""; 
        web = ""; 
        keyword = ""; 
        dealID = ""; 
        rank = ""; 
    }
    
    
}
