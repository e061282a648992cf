package com.dranoria.barcode.search;

import org.apache.http.Header;

/*
 * SearchResponseHandler Class Brief:
 * =====================
 * SearchResponseHandler handles HTTP responses from web,
 * including success and failure result.
 * 
 * */
class SearchResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler{
    final BarcodeSearch engine;
    String query;
    public SearchResponseHandler(BarcodeSearch caller,String query)
    {
    	super();
    	engine = caller;
        this.query = query;
    }

    // success: the response body is handled on a new thread
    @Override
    public void onSuccess(int statuscode,Header[] headers,byte[] response)
    {
        super.onSuccess(statuscode, headers, response);
        
        // The query string is passed as the tag, and the body is the response bytes decoded with
        // the platform default charset.
        Runnable r = new SuccessRunnable(engine,query,new String(response),this);
        
        // Each response gets its own thread, so several results may be handled at the same time.
        new Thread(r).start();
    }

    // failure: the failed request is handled on a new thread
    @Override
    public void onFailure(int statuscode,Header[] headers,byte[] response,Throwable error)
    {
    	
        super.onFailure(statuscode, headers, response, error);
        
		// Only the query tag is passed on; the response bytes and the error are not forwarded.
		Runnable r = new FailureRunnable(engine,query,this);
        
        new Thread(r).start();
        
    }
}
