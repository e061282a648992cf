/*
 * Handles a successful reply on its own thread, routing the body by the parser type in the last
 * part of the query tag. Online replies are parsed by the parser whose name matches the query
 * entry and merged under the engine lock. Local and Google local replies become store results,
 * review replies replace the engine's reviews, and Google local and review replies may also save
 * the cache.
 */
package com.dranoria.barcode.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.tormerio.util.Logger;
import com.dranoria.barcode.parser.BaseParser;
import com.dranoria.barcode.parser.GoogleLocalStoreParser;
import com.dranoria.barcode.parser.ReviewParser;
import com.dranoria.commons.enums.BarcodeParserState;
import com.dranoria.commons.enums.BarcodeParserType;

class SuccessRunnable implements Runnable
{
    final BarcodeSearch engine ;
    String tag;
    String body;
    SearchResponseHandler handler;
	
    public SuccessRunnable(BarcodeSearch engine,String tag,String body ,SearchResponseHandler handler)
    {
    	this.engine = engine;
        this.tag = tag;
        this.body = body;
        this.handler = handler;
    }
    public void run() {

    	// query tag: parser index, round flag, ..., parser type
    	String[] parts = tag.split(" ");
    	
		int parsertype = Integer.valueOf(parts[parts.length-1]);
    	if(parsertype == BarcodeParserType.HSBarcodeOnlineParser.ordinal())
    	{
    		// parts[0] is a position in the list from buildQueryArray, not in engine.parsers; the
    		// parser is found by matching that entry's ClassName to getParserName.
    		int parserindex=Integer.valueOf(parts[0]);
    		int round = Integer.valueOf(parts[1]);

    		// Round 1 replies are used only while engine.firstRound is set, as in FailureRunnable.
    		if(round!=1 || engine.firstRound)
    		{
	    		List list = engine.buildQueryArray(engine.countryCode,false);
	    		Logger.logDebug("OUTPUT", "parser online called initQueryAPIArray, size:"+list.size());
	    		String parserClassName = (String)((Map)list.get(parserindex)).get("ClassName");
	    		int classIndex = -1;
	    		// find the parser registered under this class name
	    		for(int i = 0;i<engine.parsers.size();i++)
	    		{
	    			String classname = ((BaseParser) engine.parsers.get(i)).getParserName();
	    			if(classname.equals(parserClassName)){
	    				classIndex = i;
	    				break;
	    			}
	    		}
	    		
	    		// With no matching parser the body is dropped and no parser is marked finished.
	    		if(classIndex == -1){
	    			Logger.logVerbose("OUTPUT", parserClassName+" is returned, data is not parsed");
	    		}
	    		else
	    		{
	    			Logger.logVerbose("OUTPUT", parserClassName+" is returned, data is parsing by "+engine.parsers.get(classIndex).getClass().getName());
		    		BaseParser parser = (BaseParser) engine.parsers.get(classIndex);
		    		ArrayList items = new ArrayList();
		    		try
		    		{
		    			// Any exception leaves items empty, and collectOnlineResult is still
		    			// called with that empty list.
		    			items = parser.parseResponse(body,BarcodeParserType.HSBarcodeOnlineParser);
		    		}
		    		catch(Exception e)
		    		{
		    			e.printStackTrace();
		    		}      
		        	
	                Logger.logDebug("OUTPUT", parserClassName+" online result count:"+items.size());
	    			// Marked finished once parsed (a parse exception still counts it as done), and
	    			// together with adding its items, so no other reply settles the search without them.
	    			synchronized (engine) {
	    				parser.primaryResult = BarcodeParserState.HSBarcodeParserFinish;
	    				engine.collectOnlineResult(items,round);
	    			}
	    		}
    		}

    	}
    	else if(parsertype == BarcodeParserType.HSBarcodeLocalParser.ordinal())
    	{
    		engine.localParsers.remove(handler);
    		engine.parseLocalResult(tag,body);
    		if(engine.listener !=null)
    			engine.listener.onLocalResult(engine);
    	}
    	else if(parsertype == BarcodeParserType.HSBacodeGoogleLocalParser.ordinal())
    	{
    		Logger.logDebug("OUTPUT", "google local parser returned");
    		// The store title is every part except the last, rejoined with single spaces; e.g. tag
    		// Corner Shop 5 gives Corner Shop.
    		String onlineTitle = parts[0];
    		for(int i = 1;i<parts.length-1;i++)
    		{
    			onlineTitle+=" "+parts[i];
    		}
    		engine.localParsers.remove(handler);
    		GoogleLocalStoreParser parser = new GoogleLocalStoreParser();
            ArrayList list = parser.parseLocalStores(body, onlineTitle);
            // Stores are filed under the first store's onlineTitle, replacing any list already
            // there; an empty result stores nothing.
            if(list.size()>0)
            {
	            synchronized(engine.localResults){
					engine.localResults.put(((StoreInfo)list.get(0)).onlineTitle, list);
				}
            }
            // The cache is saved only once there are online results and saving is enabled for this
            // search.
            if(engine.onlineResults.size()>0 && engine.saveCache)
            {
            	Logger.logDebug("OUTPUT",  "saving cache from HSBacodeGoogleLocalParser");
        		CacheManager.saveCache(engine);
            }
            if(engine.listener !=null)
            {
            	engine.listener.onLocalResult(engine);
            }    

    		
    	}
    	else if(parsertype == BarcodeParserType.HSBarcodeReviewParser.ordinal())
    	{
    		Logger.logDebug("OUTPUT", "Review connection is done");
    		ReviewParser reviewparser = new ReviewParser();
    		// Each review reply replaces the engine's reviews as a whole.
    		engine.reviews = reviewparser.parseReviews(body);
    		// Unlike the Google local branch, this also waits until the online query is finished
    		// before saving.
    		if(engine.isQueryFinished("online") && engine.onlineResults.size()>0 && engine.saveCache)
            {
            	Logger.logDebug("OUTPUT", "saving cache from HSBarcodeReviewParser");
        		CacheManager.saveCache(engine);
            }
    		if(engine.listener !=null)
    			engine.listener.onReviewsLoaded(engine.reviews);
    	}
    }
}
