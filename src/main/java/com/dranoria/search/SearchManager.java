/*
 * Runs title searches through one shared SearchManager. search rebuilds the parser, replaces the
 * HTTP client, turns the page number into an offset and sends a GET. The reply is parsed and the
 * outcome is posted as a Message to the listener's resultHandler. The parser, client and pageSize
 * are shared state rewritten by every search, so a new search replaces the previous one's client.
 */
package com.dranoria.search;

import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tormerio.remote.RemoteConfig;
import com.dranoria.ui.titlesearch.TitleSearchFragment;

import org.apache.http.Header;

import java.util.ArrayList;
import java.util.Map;

/**This class sets up the search parser and sends out search requests
 * */
public class SearchManager{

    /**
     * Created once when the class loads, and getInstance always returns this same object.
     */
    private static SearchManager instance = new SearchManager();
    public SearchParser parser;
    /**
     * Kept between calls so that the next search can shut down the previous client's connections.
     */
    private AsyncHttpClient httpClient = null;
    public TitleSearchFragment listener;
    /**
     * Results per page used in the offset formula; resetParser sets it to 1.
     */
    public int pageSize;

    public static SearchManager getInstance(){
        return instance;
    }

    /**
     * Returns false only when the parser builds no URL. Otherwise results arrive later on
     * listener.resultHandler with what MSG_RESULTS (the list is in obj), MSG_EMPTY (no results) or
     * MSG_ERROR (request failed). The parser is rebuilt on every call.
     */
    public boolean search(String searchterm, String countryID, int offset){

        // Must come first, because it sets parser and pageSize, which are both read below.
        resetParser();

        String urlString;

        Log.d("FFF","The parser is called trueth");

        // Closes the earlier client's connections before a new client replaces it. On the first
        // call there is no earlier client.
        if (httpClient != null) {
            httpClient.getHttpClient().getConnectionManager().shutdown();
        }

        httpClient = new AsyncHttpClient();

        // Most engines get a 1-based offset, so page 3 with pageSize 1 gives 3.
        int offsetNum = (offset - 1) * pageSize + 1;
        Map dataMap = RemoteConfig.getInstance().getConfigData();
        Map titleSearchAppMap = (Map) dataMap.get("Data");
        Map titleSearchiHSAppMap = (Map) titleSearchAppMap.get("Application");
        int titleEngine = (Integer)titleSearchiHSAppMap.get("TitleSearchEngine");
        // The PriceGrabber engine gets a 0-based offset, so page 3 gives 2 instead.
        if(titleEngine==SearchEngine.HSTitleSearchParserPriceGrabber.ordinal()){
            offsetNum = (offset - 1) * pageSize;
        }
        // The AmazonSearchParser built by resetParser uses this value as ItemPage.
        urlString = parser.buildUrl(searchterm, countryID, offsetNum);
        if(urlString == null){
            return false;

        }else{
            Log.d("FFF","The urlString is ready");
            httpClient.get(urlString,new AsyncHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    super.onSuccess(statusCode, headers, bytes);
                    // The body is decoded with the platform default charset before parsing.
                    ArrayList results = parser.parseResults(new String(bytes));
                    Log.d("FFF","The title search result is " + results.toString());

                    // The parser returns an empty list rather than null when nothing matched, so
                    // calling size() here is fine.
                    if(results.size() == 0) {
                        if (listener != null) {
                            Message msg = new Message();
                            // no results found
                            msg.what = listener.MSG_EMPTY;
                            listener.resultHandler.sendMessage(msg);
                        }
                    }else {
                        if (listener != null) {
                            Message msg = new Message();
                            // results parsed
                            msg.what = listener.MSG_RESULTS;
                            msg.obj = results;
                            listener.resultHandler.sendMessage(msg);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    super.onFailure(statusCode, headers, bytes, throwable);
                    // When no listener is set, the outcome is dropped.
                    if(listener != null) {
                        Message msg= new Message();
                        // request failed
                        msg.what = listener.MSG_ERROR;
                        listener.resultHandler.sendMessage(msg);
                    }
                }
            });

            return true;
        }
    }

    public void resetParser(){
        Map dataMap = RemoteConfig.getInstance().getConfigData();
        Map titleSearchAppMap = (Map) dataMap.get("Data");
        Map titleSearchiHSAppMap = (Map) titleSearchAppMap.get("Application");
        // The TitleSearchEngine value is only logged here; whatever the value, the parser is
        // always an AmazonSearchParser.
        Log.d("DDD","The title type is"+ titleSearchiHSAppMap.get("TitleSearchEngine"));
        parser = new AmazonSearchParser();
        // load starts the remote config request that buildUrl needs for its credentials.
        parser.load();
        pageSize = 1;
    }



}
