/*
 * Turns an XML deal feed held in a string into a list of Deal objects using a pull parser. Each
 * item start creates a Deal and blanks the per-item string fields. Each listed child element fills
 * one field from its text. Each item end copies the fields into the Deal, adds a keyword taken
 * from the title and appends the Deal to the list. The per-item values live in instance fields, so
 * one parser object must not run two parses at once.
 */
package com.dranoria.deal;

import android.util.Xml;

import com.tormerio.util.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DealParser{
    /**
     * These are local element names, matched case-sensitively against getName(). An element not
     * listed here is passed over, and its text is skipped.
     */
    final String itemTag = "item";
    final String titleTag = "title";
    final String linkTag = "link";
    final String descriptionTag = "description";
    final String priceTag = "price";
    final String merchantTag = "merchant";
    final String oldPriceTag = "oldprice";
    final String imageLinkTag = "imagelink";
    final String categoryTag = "category";
    final String expDateTag = "expdate";
    final String inStoreTag = "instore";
    final String webTag = "web";
    final String dealIdTag = "dealid";
    final String rankTag = "rank";
    
    // Values of the current item; cleared at each item start, then overwritten with the parsed text
    String item = "item";
    String title = "title";
    String link = "link";
    String description = "description";
    String price = "szgd:price";
    String merchant = "szgd:merchant";
    String oldPrice = "szgd:oldprice";
    String imageLink = "szgd:imagelink";
    String category = "szgd:category";
    String expDate = "szgd:expdate";
    String inStore = "szgd:instore";
    String web = "szgd:web";
    String dealId = "szgd:dealid";
    String rank = "szgd:rank";
    /**
     * Returns the deals built so far even when the XML is malformed: the exception is printed and
     * the partial list is returned, so a bad feed gives fewer items rather than a failure. An
     * empty document, or one without items, yields an empty list.
     */
    public ArrayList parseDeals(String responseBody) {
        ArrayList deals = new ArrayList();
        String currentTag = itemTag;
        // temp variable
        Deal thisDeal = null;
        
        XmlPullParser xpp = Xml.newPullParser();
        
        int eventType;
        try {
            xpp.setInput(new StringReader(responseBody));
            eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType){
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    // nextText() below reads a child's text and leaves the parser on that child's
                    // END_TAG, which next() then steps past. So the END_TAG branch only sees item
                    // elements and unlisted elements. An empty element gives "". An element that
                    // holds child elements makes nextText() throw, which ends the whole parse.
                    currentTag = xpp.getName();
                    
                    if(itemTag.equals(currentTag)){
                        thisDeal = new Deal();
                        // An element the item lacks stays empty, not the previous item's value.
                        title = link = description = price = merchant = oldPrice = imageLink = "";
                        category = expDate = inStore = web = dealId = rank = "";
                    }
                    else if(titleTag.equals(currentTag)){
                        // A title outside any item, such as a feed heading, still writes this
                        // field, but it is blanked at the next item start, so it never reaches a
                        // Deal.
                        title = xpp.nextText();
                    }
                    else if(linkTag.equals(currentTag)){
                        link = xpp.nextText();
                    }
                    else if(descriptionTag.equals(currentTag)){
                        description = xpp.nextText();
                    }
                    else if(priceTag.equals(currentTag)){
                        price = xpp.nextText();
                    }
                    else if(merchantTag.equals(currentTag)){
                        merchant = xpp.nextText();
                    }
                    else if(oldPriceTag.equals(currentTag)){
                        oldPrice = xpp.nextText();
                    }
                    else if(imageLinkTag.equals(currentTag)){
                        imageLink = xpp.nextText();
                    }
                    else if(categoryTag.equals(currentTag)){
                        category = xpp.nextText();
                    }
                    else if(expDateTag.equals(currentTag)){
                        expDate = xpp.nextText();
                    }
                    else if(inStoreTag.equals(currentTag)){
                        inStore = xpp.nextText();
                    }
                    else if(webTag.equals(currentTag)){
                        web = xpp.nextText();
                    }
                    else if(dealIdTag.equals(currentTag)){
                        dealId = xpp.nextText();
                    }
                    else if(rankTag.equals(currentTag)){
                        rank = xpp.nextText();
                    }
                    
                    break;
                case XmlPullParser.END_TAG:// An item is complete here
                    
                    currentTag = xpp.getName();
                    
                    if (itemTag.equals(currentTag)) { 
                        // Add the item to the list
                        thisDeal.title = this.title;
                        thisDeal.link = this.link;
                        thisDeal.description = this.description;
                        thisDeal.currentPrice = this.price;
                        thisDeal.merchant = this.merchant;
                        thisDeal.originalPrice = this.oldPrice;
                        thisDeal.imageLink = this.imageLink;
                        thisDeal.category = this.category;
                        thisDeal.instore = this.inStore;
                        thisDeal.web = this.web;
                        thisDeal.dealID = this.dealId;
                        thisDeal.validate = true;
                        thisDeal.rank = this.rank;
                        // Dashes become slashes, so a feed date in MM-dd-yyyy form turns into the
                        // MM/dd/yyyy form that the deal store parses. A value that already uses
                        // slashes is unchanged.
                        thisDeal.expDate = this.expDate.replace("-", "/");
                        // The keyword comes from the title alone. It is null when no rule matches,
                        // which includes an empty title.
                        thisDeal.keyword = KeywordExtractor.extractKeyword(this.title);
                        Logger.logDebug("OUTPUT", "keyword:"+ thisDeal.keyword);
                        deals.add(thisDeal);
                    } 
                    currentTag = "";
                    break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
             
        return deals;
    }
}
