/*
 * Builds the lookup URL for a barcode, with an encrypted token made from the barcode and the
 * current time, and parses the XML reply into offers with PriceGrabberHandler.
 */
package com.dranoria.barcode.parser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.tormerio.util.Logger;
import com.dranoria.commons.enums.BarcodeParserType;
import com.dranoria.commons.util.ScannerUtils;

public class PriceGrabberParser extends BaseParser {
	final String queryFormat = "/Barcode/query?q=%s&s=%s&k=%s&c=%s&v=1&app=%s";
	
	/** {@inheritDoc} */
	@Override
	public int getVersion(){
		return 2;
	}
	
	/** {@inheritDoc} */
	@Override
	public String buildLookupUrl(String lookupBarcode, String countryCode, BarcodeParserType type) {	
 		lookupBarcode = ScannerUtils.trimLeadingZeros(lookupBarcode,12);
 		String s= "7";	
 		// Seconds since the epoch, cast to int, joined after the barcode with one space to form
 		// the text encrypted into the k token.
 		String timestr = String.format("%d", (int)(System.currentTimeMillis()/1000));
 		String source = String.format("%s %s",lookupBarcode,timestr);
 		String k = ScannerUtils.aesEncrypt(source, getDecodedKey());
		// Fills the five placeholders in order: barcode for q, source number 7 for s, the token
		// for k, US for c and 1 for app.
		String priceGrabberURL = String.format("http://api.pricelookup.example"+queryFormat,lookupBarcode,s,k,"US","1");
		Logger.logDebug("OUTPUT", "parser URL: priceGrabberURL: "+priceGrabberURL);
		return priceGrabberURL;
	}	

	/** {@inheritDoc} */
	@Override
	public ArrayList parseResponse(String result, BarcodeParserType type){
        //parse result
		Logger.logDebug("OUTPUT", "priceGrabber data:"+result);
		Logger.logDebug("OUTPUT", "priceGrabber parse data start");
		// Starts empty so that a configuration, SAX or I/O failure returns no offers; offers the
		// handler gathered before such a failure are not returned.
		ArrayList items = new ArrayList();
		PriceGrabberHandler handler = new PriceGrabberHandler(this);
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp;
		try {
			sp = spf.newSAXParser();
			InputSource input = new InputSource(new StringReader(result));
			sp.parse(input, handler);  
			items =  handler.getOffers();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Logger.logDebug("OUTPUT", "HSBarcodePriceGrabberParser res count:"+items.size());
		return items;
	}

	@Override
	public String getName() {
		return "quickscan_amazaonss";
	}

	@Override
	public void onTimeout() {
	}

	@Override
	public void onDataChanged() {
	}

	/**
	 * The handler passes this same string for source and recommendation weights, and
	 * SuccessRunnable matches online replies to this parser by it.
	 */
	@Override
	public String getParserName() {
		return "HSBarcodePriceGrabberParser";
	}
}
