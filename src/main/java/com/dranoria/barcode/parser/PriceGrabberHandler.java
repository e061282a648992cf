/*
 * Turns the SAX events of a lookup reply into a list of ProductInfo offers. startElement opens an
 * offer and picks which elements' text to capture, characters gathers that text, and endElement
 * files it on the open offer by the remembered tag name. Each offer is stamped and kept as its
 * element closes. Weights come from the owning PriceGrabberParser under the key its getParserName
 * returns.
 */
package com.dranoria.barcode.parser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.tormerio.util.Logger;
import com.dranoria.barcode.search.ProductInfo;
import com.dranoria.commons.enums.ProductCondition;
import com.dranoria.commons.util.ScannerUtils;

class PriceGrabberHandler extends DefaultHandler
{
	final PriceGrabberParser parser;
	/**
	 * Offers kept so far, in document order; getOffers hands out this list itself.
	 */
	ArrayList offers = new ArrayList();
	/**
	 * Name of the most recently opened element at any depth; endElement routes captured text by
	 * it.
	 */
	String currentTag="";
	/**
	 * Last title text seen anywhere, held on the handler rather than the offer, so an offer with
	 * no title element of its own reuses the previous one.
	 */
	String title="";
	ProductInfo currentOffer=null;

	PriceGrabberHandler(PriceGrabberParser parser){
		this.parser = parser;
	}

	public ArrayList getOffers(){
		return offers;
	}

	private final StringBuilder textBuffer = new StringBuilder();
	String text = null;
	/**
	 * Set when a field element opens and cleared at the next end tag of any element, which ends
	 * the capture.
	 */
	private boolean collecting = false;

	// External entities of the response are never loaded
	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
		return new InputSource(new StringReader(""));
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (collecting){
			textBuffer.append(ch, start, length);
		}
		super.characters(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	throws SAXException {
		if ("offer".equals(qName)){
			currentOffer.setSource("PriceGrabber");
			currentOffer.setCurrencyCode("USD");
			currentOffer.setSourceWeight(parser.getSourceWeight("HSBarcodePriceGrabberParser"));
			currentOffer.setRecommendationWeight(parser.getRecommendationWeight("HSBarcodePriceGrabberParser"));
			currentOffer.setQualityWeight(1);
			Logger.logDebug("OUTPUT", "price grabber : item:"+currentOffer.getTitle());
			// An offer is kept only with a non-empty title; one that closes before any title text
			// has been read is discarded.
			if(title.length()>0){
				currentOffer.setTitle(title);
				offers.add(currentOffer);
			}
			currentOffer = null;
		}
		if (collecting){
			this.text = textBuffer.toString().trim();
			collecting = false;

			if ("title".equals(this.currentTag)){ // Store the title
				this.title = text;
			}
			else if ("price".equals(this.currentTag) && this.currentOffer != null){
				this.currentOffer.setPrice(ScannerUtils.parsePrice(text, false));					
			}
			else if ("quality".equals(this.currentTag) && this.currentOffer != null){
				// Only the exact trimmed text New counts as brand new; any other value, even an
				// empty one, marks the offer used.
				if(text.equals("New"))
					this.currentOffer.setCondition(ProductCondition.HSBarcodeProductConditionBrandNew);
				else
					this.currentOffer.setCondition(ProductCondition.HSBarcodeProductConditionUsed);
			}
			else if ("url".equals(this.currentTag) && this.currentOffer != null){					
				this.currentOffer.setProductURL(text);
			}
			else if ("retailer".equals(this.currentTag) && this.currentOffer != null){
				this.currentOffer.setAuthor(text);
			}
			else if ("image_large".equals(this.currentTag) && this.currentOffer != null){
				this.currentOffer.setImageURL(text);
			}

		}
		super.endElement(uri, localName, qName);
	}


	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		this.currentTag = qName;
		if ("offer".equals(qName)){
			this.currentOffer = new ProductInfo();
		}	
		// Title text is captured anywhere, the other fields only while an offer is open, so those
		// fields outside an offer are ignored.
		if ("title".equals(qName) || ("price".equals(qName) && this.currentOffer != null) || 
				("quality".equals(qName) && this.currentOffer != null) ||
				("url".equals(qName) && this.currentOffer != null) ||
				("retailer".equals(qName) && this.currentOffer != null)	||
				("image_large".equals(qName) && this.currentOffer != null)
		){
			textBuffer.setLength(0);
			collecting = true;
		}		
		super.startElement(uri, localName, qName, attributes);
	}
}
