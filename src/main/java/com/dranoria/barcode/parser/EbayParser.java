/*
 * Builds eBay lookup URLs for a barcode and parses the XML reply into ProductInfo items through
 * EbayHandler. When a primary pattern is configured, the URL comes from it plus an encrypted
 * token. Otherwise it comes from the secondary pattern and a source chosen by pickRandomSource.
 * register records the launch and requests remote configuration for the EAK source type.
 */
package com.dranoria.barcode.parser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.tormerio.library.LibraryVersionControl;
import com.tormerio.library.RemoteConfigManager;
import com.tormerio.library.VersionedLibrary;
import com.tormerio.util.Logger;
import com.tormerio.util.PropertyList;
import com.dranoria.commons.enums.BarcodeParserType;
import com.dranoria.commons.util.ScannerUtils;

public class EbayParser extends BaseParser  implements VersionedLibrary {

	public EbayParser() {
		super();
		primaryKey = "s3";
        sourceType = "EAK";
        secondaryKey = "c3";
	}

	@Override
	public String buildLookupUrl(String barcode,String countryCode,
			BarcodeParserType type) {
		

		// A 12-digit code gets a leading zero first, so "012345678905" becomes "0012345678905"
		// before trimLeadingZeros normalizes it to length 13.
		if(barcode.length()==12){
			barcode=String.format("0%s", barcode);
		}
		barcode=ScannerUtils.trimLeadingZeros(barcode,13);

		String encodedUrl;
		String primaryValue = getPrimaryValue();
        if(primaryValue!=null){
        	String ebayURL=String.format("%s%s", "http://barcode.scanapp.example",primaryValue);
        	//get timestamp
    		String time=String.format("%d", ((int)(System.currentTimeMillis()/1000)));
    		// Placeholders receive the barcode, "3", the AES token of "barcode time", the country
    		// code and "1", in that order.
    		ebayURL=String.format(ebayURL,barcode,"3",ScannerUtils.aesEncrypt(String.format("%s %s", barcode,time) , getDecodedKey()),countryCode, "1");	
        	encodedUrl = ScannerUtils.urlEncode(ebayURL,"UTF-8");
        }else{
        	String ebayURL=this.pickRandomSource(this);
        	// The secondary pattern receives the picked source, "10" and the barcode, in that
        	// order.
        	encodedUrl = ScannerUtils.urlEncode(String.format(getSecondaryValue(), ebayURL,"10",barcode),"UTF-8");
        }
        
			
		Logger.logDebug("OUTPUT", "parser URL: Ebay : " +encodedUrl);

		return encodedUrl;
	}

	/**
	 * The type argument is never consulted; every response is parsed as XML.
	 */
	@Override
	public ArrayList parseResponse(String data, BarcodeParserType type) {
		ArrayList items = new ArrayList();

		EbayHandler handler = new EbayHandler(this);
		
		InputSource input = new InputSource(new StringReader(data));
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			// keep the parser from resolving external entities in the response
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// features not supported by this parser
		}
		
		try {
			SAXParser sp = spf.newSAXParser();
			sp.parse(input,handler);
			// Items are taken only after a complete parse, so any exception leaves the empty list
			// created above and partial results are dropped.
			items = handler.getItems();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return items;
	}

	@Override
	public int getVersion() {
		return 2;
	}	

	@Override
	public String getName() {
		return "quickscan_ebayparser";
	}

	@Override
	public void onTimeout() {
		
	}

	@Override
	public void onDataChanged() {
		
	}
	
	@Override
	public String getParserName() {
		return "HSBarcodeEbayParser";
	}
	
	public void register() {
		/* register this Model with the LibraryVersionControl */
		LibraryVersionControl.getInstance().recordLaunch(this);
		String plistFileName = String.format("%s.plist", sourceType);
		Logger.logDebug("OUTPUT","path:"+plistFileName);
		Map<String, Object> map = PropertyList.loadAssetConfig(plistFileName);
		Map<String, Object> assetMap = (Map<String, Object>) map.get("Data");
		String remoteConfigUpdateAddress = "http://files.scanapp.example/barcode/client/EAK.pa";
		RemoteConfigManager.getInstance().requestConfig(this, remoteConfigUpdateAddress, assetMap);
		pickRandomSource(this);
	}
}
