/*
 * Builds a lookup URL from a remotely configured query format and reads a JSON reply of numbered
 * store offers into ProductInfo items. Every item is marked used with quality weight 2, and its
 * weights are looked up under the same key that getParserName returns.
 */
package com.dranoria.barcode.parser;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.tormerio.remote.RemoteConfig;
import com.tormerio.util.Logger;
import com.dranoria.barcode.search.ProductInfo;
import com.dranoria.commons.enums.BarcodeParserType;
import com.dranoria.commons.enums.ProductCondition;
import com.dranoria.commons.util.ScannerUtils;

public class SearchUPCParser extends BaseParser{		
		
	/**
	 * Constructs a SearchUPCParser.
	 */	
	public SearchUPCParser(){
		super();
		primaryKey = "SUPCList";
		sourceType = "SUPCList";
	}
	
	/** {@inheritDoc} */
	@Override
	public int getVersion(){
		return 2;
	}
	
	/** {@inheritDoc} */
	@Override
	public String buildLookupUrl(String ean13, String countryCode, BarcodeParserType type) {
 		ean13 = ScannerUtils.trimLeadingZeros(ean13,12);
		String usCountryCode="US";
		String s = "6";
		// The query format comes from the remote config path Data, then Application, then key s6;
		// without it no URL is built and the empty string is returned.
		Map localConfigData = RemoteConfig.getInstance().getConfigData();
		Map localData = (Map)localConfigData.get("Data");
		Map localApp = (Map)localData.get("Application");
		String queryFormat = (String)localApp.get("s6");
		if(queryFormat!=null)
		{
			// Token built as in PriceGrabberParser: barcode, a space, the current epoch seconds,
			// encrypted with the decoded key.
			String timestr = String.format("%d", (int)(System.currentTimeMillis()/1000));
			String source = String.format("%s %s",ean13,timestr);
			String k =ScannerUtils.aesEncrypt(source, getDecodedKey());      		
			// Placeholders get barcode, source number 6, the token, US and 1, in that order.
			return String.format("http://api.pricelookup.example"+queryFormat,ean13,s,k,usCountryCode,"1"); 
		}
		return "";		
	}
	

	/** {@inheritDoc} */
	@Override
	public ArrayList parseResponse(String result, BarcodeParserType type){
		Logger.logDebug("OUTPUT", "data:"+result);
		ArrayList resList = new ArrayList();
		try {
			JSONObject resJson = new JSONObject(result);
			// Items are read by string keys 0 up to the key count minus one, so keys must run
			// without gaps; e.g. keys 0 and 2 give count 2, key 1 is missing, and reading stops
			// after the first item.
			int count = resJson.length();
			for(int i = 0;i<count;i++)
			{
				JSONObject item = resJson.getJSONObject(Integer.toString(i));				
				ProductInfo info = new ProductInfo();
				
				// set item info
				info.setTitle(item.getString("productname"));
				info.setSource("Google");
				
				info.setAuthor(item.getString("storename"));						
				// A price that is not a number ends the list like a JSON error does.
				info.setPrice(Float.parseFloat(item.getString("price")));
				info.setCurrencyCode(item.getString("currency"));
				
				Logger.logDebug("OUTPUT", "searchUPC img:"+item.getString("imageurl")); 
				
				info.setImageURL(item.getString("imageurl"));
				info.setProductURL(item.getString("producturl"));
				info.setCondition(ProductCondition.HSBarcodeProductConditionUsed);
				
				info.setQualityWeight(2);
				info.setSourceWeight(this.getSourceWeight("HSBarcodeSearchUPCParser"));
				info.setRecommendationWeight(this.getRecommendationWeight("HSBarcodeSearchUPCParser"));
				
				resList.add(info);
			}		
		} catch (JSONException | NumberFormatException e) {
			// Items parsed before a JSON error or such a price stay in the returned list.
			e.printStackTrace();
		}			
		return resList;		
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

	@Override
	public String getParserName() {
		return "HSBarcodeSearchUPCParser";
	}

}
