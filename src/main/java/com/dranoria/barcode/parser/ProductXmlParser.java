/*
 * Reads product elements from an XML string with the Android pull parser, one ProductInfo per
 * product, filling URL, image URL, title and price text from child elements. A parse or I/O error
 * ends the scan but keeps the products already completed.
 */
package com.dranoria.barcode.parser;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.dranoria.barcode.search.ProductInfo;

public class ProductXmlParser {
	public ArrayList parseProducts(String xml) {
		ArrayList result = new ArrayList();
		ProductInfo product = null;
		// get a pull parser via the xmlpull api
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(xml));
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
					.next()) {
				String tag;
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if ("product".equals(tag)) {
						product = new ProductInfo();
					} else if (product == null) {
						// These fields are read only inside a product element, so one outside
						// any product is skipped.
					} else if ("url".equals(tag)) {
						// nextText reads up to this element's end tag, so the loop's next()
						// continues after it.
						product.setProductURL(parser.nextText());
					} else if ("image_large".equals(tag)) {
						product.setImageURL(parser.nextText());
					} else if ("title".equals(tag)) {
						product.setTitle(parser.nextText());
					} else if ("price".equals(tag)) {
						// Price text is kept only when the first attribute is named qlty; a price
						// element with no attributes, or another first attribute, is skipped.
						if (parser.getAttributeCount()>0 &&
							parser.getAttributeName(0)!=null && 
							parser.getAttributeName(0).equals("qlty")
							) {
							product.setPriceString(parser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					if ("product".equals(tag)) {
						// A product is added to the result only when its end tag is reached.
						result.add(product);
						product = null;
					}
					break;
				default:
					break;
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}
