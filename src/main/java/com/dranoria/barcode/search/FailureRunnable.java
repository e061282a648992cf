/*
 * Handles a failed request on its own thread, decoding the space-separated query tag to learn
 * which step failed. A failed online parser is marked finished and, once all online parsers are
 * done, the search is either rerun with no-connection status or the listener is told; local and
 * review failures notify the listener directly.
 */
package com.dranoria.barcode.search;

import java.util.ArrayList;

import com.tormerio.util.Logger;
import com.dranoria.barcode.parser.BaseParser;
import com.dranoria.commons.enums.BarcodeParserState;
import com.dranoria.commons.enums.BarcodeParserType;
import com.dranoria.commons.enums.SearchEngineStatus;

class FailureRunnable implements Runnable
{
	final BarcodeSearch engine ;
    String tag;
    SearchResponseHandler handler;
	
    public FailureRunnable(BarcodeSearch engine,String tag,SearchResponseHandler handler)
    {
    	this.engine = engine;
        this.tag = tag;
        this.handler = handler;
    }

    public void run() {
    	int parserindex = 0;
    	// query tag: parser index, round flag, ..., parser type
    	String[] parts = tag.split(" "); 
    	// Tags with fewer than two parts are ignored.
    	if(parts.length>=2)
    	{
	    	int parsertype = Integer.valueOf(parts[parts.length-1]);
    		if(parsertype == BarcodeParserType.HSBarcodeOnlineParser.ordinal())
	    	{
	    		Logger.logDebug("OUTPUT", "fail url request, parser");
 	    		parserindex=Integer.valueOf(parts[0]);
	    		int round = Integer.valueOf(parts[1]);
	    		// A round 1 reply is handled only while engine.firstRound is set; other rounds
	    		// always are. E.g. tag parts 3, 2, type finish parser 3 of round 2 whatever
	    		// firstRound is.
	    		if((round!=1 || engine.firstRound)&&parserindex<engine.parsers.size())
	    		{
	    			BaseParser parser = (BaseParser) engine.parsers.get(parserindex);
	    			parser.primaryResult = BarcodeParserState.HSBarcodeParserFinish;
	    			
		    		if(engine.isQueryFinished("online"))
		    		{
		    			// Ready status at this point becomes NoConnection and the same round is
		    			// run again through implementSearch; any other status just reports online
		    			// results.
		    			if(engine.status ==SearchEngineStatus.HSSearchEngineStatusReady){
			    			synchronized(engine.status){
			    				engine.status = SearchEngineStatus.HSSearchEngineNoConnection;
			    			}
			    			Logger.logDebug("OUTPUT", "implementSearch called in online parser failed");
				    		engine.implementSearch(round);
		    			}
		    			else{
		    				if(engine.listener !=null)
		    					engine.listener.onOnlineResult(engine);
		    			}
		    		}
	    		}
	    	}
	    	else if(parsertype == BarcodeParserType.HSBarcodeLocalParser.ordinal() || parsertype == BarcodeParserType.HSBacodeGoogleLocalParser.ordinal())
	    	{
	    		// A failed local query still ends with onLocalResult, so the listener is not
	    		// left waiting.
	    		engine.localParsers.remove(handler);
	    		// For Google local tags the first part is a store title word, as SuccessRunnable
	    		// reads it, so this parse can fail; the listener is still notified.
	    		try{
	    			parserindex=Integer.valueOf(parts[0]);
		    		if(parserindex<engine.parsers.size())
		    		{
		    			BaseParser parser = (BaseParser) engine.parsers.get(parserindex);
		    			parser.secondaryResult = BarcodeParserState.HSBarcodeParserFinish;
		    		}
	    		}
	    		catch(NumberFormatException e)
	    		{
	    			e.printStackTrace();
	    		}
	    		if(engine.listener!=null)
	    			engine.listener.onLocalResult(engine);
	    	}
	    	else if(parsertype == BarcodeParserType.HSBarcodeReviewParser.ordinal())
	    	{
	    		Logger.logDebug("OUTPUT", "Review connection failed");
	    		ArrayList list = new ArrayList();
	    		// This single string is passed in place of reviews to signal the failed
	    		// connection.
	    		list.add("Review ConnectionError");
	    		if (engine.listener!=null)
	    			engine.listener.onReviewsLoaded(list);
	    	}
    	}
    }
}
