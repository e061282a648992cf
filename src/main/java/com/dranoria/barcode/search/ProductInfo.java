package com.dranoria.barcode.search;

import android.graphics.Bitmap;

import com.dranoria.commons.enums.ProductCondition;

/**
 * ProductInfo works as class to store product providing by product search result. 
 *
 * ProductInfo is class to store product information including title, price, image, review, descriptions,provider etc. 
 */
public class ProductInfo {
    
    
    /**  title of item. */
    String title = "";
    
    
    /**  description of item. */
    String description = "";
    
    /**  image of the product. */
    Bitmap image;
    
    /**  image url of the product. */
    String imageURL = "";
    
    /**  product URL . */
    String productURL = "";
    
    /**  product review url. */
    String reviewURL = "";
    
    /**  API Source name. */
    String source = "";
    
    /**  product serial number. */
    String number = "";
    
    /**  price of the product. */
    float price;
    
    /**  product price string. */
    String priceString;
    
    /**  product author. */
    String author = "";
    
    /**  product Condition. */
    ProductCondition condition;
    
    /**  currency tag. */
    String currencyCode = "";
    
    /**  parser source reliability weight. */
    int sourceWeight;
    
    /**  item information quality weight. */
    int qualityWeight;
    
    
    /**  recommendation weight. */
    int recommendationWeight;


    /** The barcode string. */
    String barcode = "";

    
	/**
 	 * Gets the author.
 	 ***
 	 * @internal 
 	 * @return the author
 	 */
	public String getAuthor() {
		// In the parsers shown, this holds the retailer or store name: retailer for PriceGrabber,
		// storename for SearchUPC.
		return author;
	}

	/**
 	 * Gets the barcode.
 	 ***
 	 * @internal 
 	 * @return the barcode
 	 */
	public String getBarcode() {
		return barcode;
	}

	/**
 	 * Gets the condition.
 	 ***
 	 * @internal 
 	 * @return the condition
 	 */
	public ProductCondition getCondition() {
		// Null until setCondition is called; the parsers shown set only BrandNew or Used.
		return condition;
	}

	/**
 	 * Gets the currency code.
 	 ***
 	 * @internal 
 	 * @return the currency code
 	 */
	public String getCurrencyCode() {
		// PriceGrabberHandler sets "USD" and SearchUPCParser sets the reply's currency field;
		// otherwise it stays empty.
		return currencyCode;
	}

	/**
 	 * Gets the description.
 	 ***
 	 * @internal 
 	 * @return the description
 	 */
	public String getDescription() {
		return description;
	}

	/**
 	 * Gets the image.
 	 ***
 	 * @internal 
 	 * @return the image
 	 */
	public Bitmap getImage() {
		// Null until set; none of the parsers shown sets it.
		return image;
	}

	/**
 	 * Gets the image url.
 	 ***
 	 * @internal 
 	 * @return the image url
 	 */
	public String getImageURL() {
		return imageURL;
	}

	/**
 	 * Gets the number.
 	 ***
 	 * @internal 
 	 * @return the number
 	 */
	public String getNumber() {
		return number;
	}

	/**
 	 * Gets the price.
 	 ***
 	 * @internal 
 	 * @return the price
 	 */
	public float getPrice() {
		// 0 until set. PriceGrabberHandler sets it through ScannerUtils.parsePrice and
		// SearchUPCParser through Float.parseFloat.
		return price;
	}

	/**
 	 * Gets the price string.
 	 *
 	 * @internal 
 	 * @return the price string
 	 */
	public String getPriceString() {
		// Unlike the other string fields, this starts null. ProductXmlParser sets only this field,
		// never price.
		return priceString;
	}

	/**
 	 * Gets the product url.
 	 ***
 	 * @internal 
 	 * @return the product url
 	 */
	public String getProductURL() {
		return productURL;
	}

	/**
 	 * Gets the quality weight.
 	 ***
 	 * @internal 
 	 * @return the quality weight
 	 */
	public int getQualityWeight() {
		// Set to 1 for PriceGrabber offers and 2 for SearchUPC items.
		return qualityWeight;
	}

	/**
 	 * Gets the recommendation weight.
 	 ***
 	 * @internal 
 	 * @return the recommendation weight
 	 */
	public int getRecommendationWeight() {
		return recommendationWeight;
	}

	/**
 	 * Gets the review url.
 	 ***
 	 * @internal 
 	 * @return the review url
 	 */
	public String getReviewURL() {
		return reviewURL;
	}

	/**
 	 * Gets the source.
 	 ***
 	 * @internal 
 	 * @return the source
 	 */
	public String getSource() {
		return source;
	}

	/**
 	 * Gets the source weight.
 	 ***
 	 * @internal 
 	 * @return the source weight
 	 */
	public int getSourceWeight() {
		// Source and recommendation weights come from the base parser's lookup, keyed by the
		// parser's name.
		return sourceWeight;
	}

	/**
 	 * Gets the title.
 	 ***
 	 * @internal 
 	 * @return the title
 	 */
	public String getTitle() {
		return title;
	}

	/**
 	 * Sets the author.
 	 ***
 	 * @internal 
 	 * @param author the new author
 	 */
	public void setAuthor(String author) {
		this.author = author;
	}

	/**
 	 * Sets the barcode.
 	 ***
 	 * @internal 
 	 * @param barcode the new barcode
 	 */
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	/**
 	 * Sets the condition.
 	 *
 	 * @internal 
 	 * @param condition the new condition
 	 */
	public void setCondition(ProductCondition condition) {
		this.condition = condition;
	}

	/**
 	 * Sets the currency code.
 	 ***
 	 * @internal 
 	 * @param currencyCode the new currency code
 	 */
	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	/**
 	 * Sets the description.
 	 ***
 	 * @internal 
 	 * @param description the new description
 	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
 	 * Sets the image.
 	 ***
 	 * @internal 
 	 * @param image the new image
 	 */
	public void setImage(Bitmap image) {
		this.image = image;
	}

	/**
 	 * Sets the image url.
 	 ***
 	 * @internal 
 	 * @param imageURL the new image url
 	 */
	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	/**
 	 * Sets the number.
 	 ***
 	 * @internal 
 	 * @param number the new number
 	 */
	public void setNumber(String number) {
		this.number = number;
	}

	/**
 	 * Sets the price.
 	 *
 	 * @internal 
 	 * @param price the new price
 	 */
	public void setPrice(float price) {
		this.price = price;
	}

	/**
 	 * Sets the price string.
 	 ***
 	 * @internal 
 	 * @param priceString the new price string
 	 */
	public void setPriceString(String priceString) {
		this.priceString = priceString;
	}

	/**
 	 * Sets the product url.
 	 ***
 	 * @internal 
 	 * @param productURL the new product url
 	 */
	public void setProductURL(String productURL) {
		this.productURL = productURL;
	}

	/**
 	 * Sets the quality weight.
 	 ***
 	 * @internal 
 	 * @param qualityWeight the new quality weight
 	 */
	public void setQualityWeight(int qualityWeight) {
		this.qualityWeight = qualityWeight;
	}

	/**
 	 * Sets the recommendation weight.
 	 ***
 	 * @internal 
 	 * @param recommendationWeight the new recommendation weight
 	 */
	public void setRecommendationWeight(int recommendationWeight) {
		this.recommendationWeight = recommendationWeight;
	}

	/**
 	 * Sets the review url.
 	 ***
 	 * @internal 
 	 * @param reviewURL the new review url
 	 */
	public void setReviewURL(String reviewURL) {
		this.reviewURL = reviewURL;
	}

	/**
 	 * Sets the source.
 	 ***
 	 * @internal 
 	 * @param source the new source
 	 */
	public void setSource(String source) {
		this.source = source;
	}

	/**
 	 * Sets the source weight.
 	 ***
 	 * @internal 
 	 * @param sourceWeight the new source weight
 	 */
	public void setSourceWeight(int sourceWeight) {
		this.sourceWeight = sourceWeight;
	}

	/**
 	 * Sets the title.
 	 ***
 	 * @internal 
 	 * @param title the new title
 	 */
	public void setTitle(String title) {
		// PriceGrabberHandler calls this when an offer ends, replacing any title set earlier.
		this.title = title;
	}
    
    

}
