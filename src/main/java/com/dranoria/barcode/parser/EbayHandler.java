/*
 * Collects eBay item listings from a SAX parse into ProductInfo objects held in its own list,
 * which EbayParser reads through getItems after parsing. startElement opens an item, records the
 * currencyId attribute of currentPrice and starts text collection for the tracked fields.
 * characters buffers text, and endElement stores the trimmed text in the matching field. On the
 * closing item tag, endElement fills fixed source and weight fields and maps the condition text.
 */
package com.dranoria.barcode.parser;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.dranoria.barcode.search.ProductInfo;
import com.dranoria.commons.enums.ProductCondition;

class EbayHandler extends DefaultHandler
{
	final EbayParser ebayParser;
    ArrayList items;
    String currentElement = "";
    String parentElement = "";
    /**
     * Condition text of the current item, reset at each item start so one item's value never
     * carries into the next.
     */
    String condition="";
    ProductInfo currentItem = null;

    private final StringBuilder textBuffer = new StringBuilder();
    private String text = null;
    private boolean collecting = false;
    
    EbayHandler(EbayParser parser)
    {
    	ebayParser = parser;
        items = new ArrayList();
    }

    public ArrayList getItems()
    {
        return items;
    }
    
    @Override
    public void characters(char ch[], int start, int length)
    throws SAXException
    {
        // Text can arrive in several chunks, so it is appended until the next end tag.
        if(collecting)
            textBuffer.append(ch, start, length);
        super.characters(ch, start, length);
    }
    
    @Override
    public void endElement(String uri,String localName, String qName)
    throws SAXException
    {


        if("item".equals(qName)){
        	currentItem.setSource("eBay");
        	currentItem.setAuthor("eBay");
			currentItem.setSourceWeight(ebayParser.getSourceWeight("HSBarcodeEbayParser"));
			currentItem.setRecommendationWeight(ebayParser.getRecommendationWeight("HSBarcodeEbayParser"));
			currentItem.setQualityWeight(0);
        	// Only the exact text "New" counts as brand new. Any other value, including the empty
        	// string left when no conditionDisplayName appears, marks the item used.
        	if(condition.equals("New")){
        		currentItem.setCondition(ProductCondition.HSBarcodeProductConditionBrandNew);
        	}else{	
        		currentItem.setCondition(ProductCondition.HSBarcodeProductConditionUsed);
        	}
            // Items whose title came out empty are skipped.
            if (currentItem.getTitle().length() > 0) {
                items.add(currentItem);
            }
        	// Clearing parentElement stops tracked element names outside an item from being
        	// captured.
        	parentElement="";
        }
        if(collecting)
        {
            text = textBuffer.toString().trim();
            collecting = false;
           
            if("title".equals(currentElement)&&parentElement.equals("item"))
            {
                currentItem.setTitle(text);
            } else if("subtitle".equals(currentElement)&&parentElement.equals("item")) {
                currentItem.setDescription(text);
            } else if("currentPrice".equals(currentElement)&&parentElement.equals("item")) {
                // The price text is parsed with Float.parseFloat, so "19.99" gives 19.99f; its
                // currency was already taken from the start tag's attribute.
                currentItem.setPrice(Float.parseFloat(text));
            } else if("galleryURL".equals(currentElement)&&parentElement.equals("item")) {
                currentItem.setImageURL(text);
            } else if("viewItemURL".equals(currentElement)&&parentElement.equals("item")) {
                currentItem.setProductURL(text);
            }else if("conditionDisplayName".equals(currentElement)&&parentElement.equals("item")) {
                condition=text;
            }
        }
        super.endElement(uri, localName, qName);
    }

    @Override
    public void startElement(String uri, String localName,String qName,
    Attributes attributes) throws SAXException
    {
        currentElement = qName;
        if("item".equals(currentElement)) {
        	currentItem = new ProductInfo();
        	parentElement="item";
    		condition="";
    	}else if("currentPrice".equals(currentElement)&&parentElement.equals("item")) {
            // Scans the attributes by local name, and the first currencyId found is used.
            for(int i = 0; i < attributes.getLength(); i++){
                if(attributes.getLocalName(i).equals("currencyId")) {
                    currentItem.setCurrencyCode(attributes.getValue(i));
                    break;
                }
            }
		}
        
        if( "title".equals(currentElement)&&parentElement.equals("item") ||
           	"subtitle".equals(currentElement)&&parentElement.equals("item") || "currentPrice".equals(currentElement)
           	&&parentElement.equals("item") || "galleryURL".equals(currentElement)&&parentElement.equals("item") ||
           	"viewItemURL".equals(currentElement)&&parentElement.equals("item") || "conditionDisplayName".equals(currentElement)
           	&&parentElement.equals("item")) {
            // Resets the buffer so text from earlier elements is not mixed in.
            textBuffer.setLength(0);
            collecting = true;
        }

        super.startElement(uri, localName, qName, attributes);
    }
}
