/*
 * Builds the proxy request for an Amazon lookup and turns the XML reply into one ProductInfo per
 * offer. buildLookupUrl pads and trims the code, adds a time-stamped encrypted token, and fills
 * the query format from config. parseResponse runs a SAX handler that collects item fields and
 * offers, and then builds the products.
 */
package com.dranoria.barcode.parser;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import com.tormerio.util.Logger;
import com.dranoria.barcode.search.ProductInfo;
import com.dranoria.commons.enums.BarcodeParserType;
import com.dranoria.commons.enums.ProductCondition;
import com.dranoria.commons.util.ScannerUtils;

/**
 * Amazon offers through the barcode proxy (source 1, query format from config key s1). The reply is
 * an item lookup: one Item with DetailPageURL, LargeImage/URL, ItemAttributes/Title,
 * EditorialReview/Content, CustomerReviews/IFrameURL and Offer elements (Condition, Amount in cents,
 * CurrencyCode). Every offer becomes a ProductInfo with source and author "Amazon" and the review URL.
 */
public class AmazonParser extends BaseParser {

	public AmazonParser() {
		super();
		primaryKey = "s1";
	}

	@Override
	public String buildLookupUrl(String code, String countryCode, BarcodeParserType type) {
		// A 12-digit code gains a leading zero to make 13 digits, for example "012345678905"
		// becomes "0012345678905", before trimLeadingZeros(code, 13).
		if (code.length() == 12) {
			code = String.format("0%s", code);
		}
		code = ScannerUtils.trimLeadingZeros(code, 13);
		// Current time in whole seconds, written as a decimal string.
		String time = String.format("%d", ((int) (System.currentTimeMillis() / 1000)));
		String url = String.format("%s%s", "http://barcode.scanapp.example", getPrimaryValue());
		// The query format takes five values in this order: the code, "1", the token (the AES
		// encryption of "code time" under getDecodedKey), the country code and "1".
		url = String.format(url, code, "1", ScannerUtils.aesEncrypt(String.format("%s %s", code, time), getDecodedKey()), countryCode, "1");
		Logger.logDebug("OUTPUT", "parser URL: Amazon : " + url);
		return ScannerUtils.urlEncode(url, "UTF-8");
	}

	@Override
	public ArrayList parseResponse(String data, BarcodeParserType type) {
		final ArrayList items = new ArrayList();
		final ArrayList<String[]> offers = new ArrayList<String[]>();
		final String[] item = new String[5]; // url, image, title, description, review URL
		// text holds only the characters read since the last start or end tag, so each end tag
		// sees its own element's text.
		DefaultHandler handler = new DefaultHandler() {
			StringBuilder text = new StringBuilder();
			String[] offer;

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				text.setLength(0);
				// offer is non-null only between an Offer start and end tag; Condition, Amount and
				// CurrencyCode are read only in that range.
				if ("Offer".equals(qName)) {
					offer = new String[3];
				}
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				text.append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				String value = text.toString().trim();
				if (offer != null) {
					if ("Condition".equals(qName)) offer[0] = value;
					else if ("Amount".equals(qName)) offer[1] = value;
					else if ("CurrencyCode".equals(qName)) offer[2] = value;
					else if ("Offer".equals(qName)) {
						offers.add(offer);
						offer = null;
					}
				} else if ("DetailPageURL".equals(qName)) item[0] = value;
				else if ("URL".equals(qName)) item[1] = value;
				else if ("Title".equals(qName)) item[2] = value;
				else if ("Content".equals(qName)) item[3] = value;
				else if ("IFrameURL".equals(qName)) item[4] = value;
				text.setLength(0);
			}
		};
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(data)), handler);
		} catch (Exception e) {
			e.printStackTrace();
			return items;
		}
		// All offers share the single item's fields and differ only in condition, price and
		// currency.
		for (String[] offer : offers) {
			ProductInfo info = new ProductInfo();
			info.setSource("Amazon");
			info.setAuthor("Amazon");
			info.setProductURL(item[0]);
			info.setImageURL(item[1]);
			info.setTitle(item[2]);
			info.setDescription(item[3]);
			info.setReviewURL(item[4]);
			// Only the exact text "New" counts as brand new; anything else, including a missing
			// condition, counts as used.
			info.setCondition("New".equals(offer[0]) ? ProductCondition.HSBarcodeProductConditionBrandNew
					: ProductCondition.HSBarcodeProductConditionUsed);
			// Amount is in cents, so "1999" becomes 19.99.
			info.setPrice(Integer.parseInt(offer[1]) / 100f);
			info.setCurrencyCode(offer[2]);
			// Quality weight is fixed at 3; the other two weights come from config under this
			// parser's class name.
			info.setQualityWeight(3);
			info.setSourceWeight(getSourceWeight("HSBarcodeAmazonParser"));
			info.setRecommendationWeight(getRecommendationWeight("HSBarcodeAmazonParser"));
			items.add(info);
		}
		return items;
	}

	@Override
	public String getParserName() {
		return "HSBarcodeAmazonParser";
	}

	@Override
	public String getName() {
		return "quickscan_amazonparser";
	}

	@Override
	public int getVersion() {
		return 2;
	}

	@Override
	public void onDataChanged() {
	}

	@Override
	public void onTimeout() {
	}
}
