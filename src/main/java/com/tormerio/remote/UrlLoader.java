/*
 * Downloads a URL on a background daemon thread and buffers the whole response body in memory.
 * Each load goes through startAsync, which uses HttpURLConnection on Gingerbread (API 9) and later
 * and Apache HttpClient on older releases. Both paths count only status 200 as success, copy the
 * body into content as a ByteArrayInputStream, and then call the listener. Callbacks run on the
 * worker thread, not the caller's, so a listener that touches UI must hand off work itself.
 * getStream is only meaningful once onLoaded has fired.
 */
package com.tormerio.remote;

import android.os.Build;

import com.tormerio.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class UrlLoader {
	private final String tag = "ihsURLLoader";
	/**
	 * Written by the worker thread only after a 200 response. It stays null before that, and a
	 * later failed load leaves the previous body in place.
	 */
	private InputStream content = null;
	/**
	 * Optional. Without a listener a load still runs, and its result can only be seen through
	 * getStream.
	 */
	private UrlLoaderCallback listener = null;
	
	/**
	 * Each call starts its own thread. The daemon flag keeps a pending download from holding the
	 * VM open.
	 */
	private void startAsync(final String url, final String name, final String passwd, final String useragent) {
		Thread t = new Thread() {

			@Override
			public void run() {
				super.run();
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				{
					Logger.logDebug(tag, "use URLConnection....");
					loadWithUrlConnection(url, name, passwd, useragent);
				}
				else {
					Logger.logDebug(tag, "use apache http....");
					loadWithHttpClient(url, name, passwd, useragent);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
	
	public UrlLoader( ) {
		
	}
	
	public UrlLoader(UrlLoaderCallback listenerIn) {
		this.listener = listenerIn;
	}
	
	public InputStream getStream() {
		return this.content;
	}
	
	public void setListener(UrlLoaderCallback l) {
		this.listener = l;
	}
	
	/**
	 * A null url returns at once with no callback. This form sends no user agent and no
	 * credentials.
	 */
	public void load(String url) {
		if(url==null)
			return ;
		startAsync(url, null, null, null);
	}
	

    /**
     * Sets a 60,000 ms (one minute) connect timeout and turns on redirect following. A null
     * useragent leaves the library's default agent.
     */
    private HttpParams createHttpParams(String useragent) {
            final HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams,
                            60*1000);
            HttpClientParams.setRedirecting(httpParams, true);
            if (useragent != null)
                HttpProtocolParams.setUserAgent(httpParams, useragent);
            return httpParams;

    }

    
    /**
     * Runs on the calling thread and blocks until the body is read or the request fails;
     * startAsync calls it from the worker.
     */
    final void loadWithUrlConnection(final String url, final String name, final String passwd, final String useragent)
    {
    	if(url==null)
                return ;
        HttpURLConnection connection = null;
        try{
            url.trim();
            URL urlObj = new URL(url);
            // The prefix test is case-sensitive. Both branches still yield an HttpURLConnection,
            // because HttpsURLConnection extends it, so the calls below work either way.
            if(url.startsWith("https:"))
            	connection = (HttpsURLConnection)urlObj.openConnection();
            else
            	connection = (HttpURLConnection)urlObj.openConnection();
            
            // .setConnectTimeout == 1 minutes
            connection.setConnectTimeout(60 * 1000);
            
            if ( useragent != null )
            	connection.setRequestProperty("User-agent", useragent);

            // Caching is off, so each load fetches from the network.
            connection.setUseCaches(false);
            
            connection.setRequestMethod("GET");

            connection.connect();
                           
            // Blocks until the status line arrives. For example, a 404 reaches onLoadFailed as an
            // IllegalStateException whose message is "404".
            int rc = connection.getResponseCode();
            
            if( HttpURLConnection.HTTP_OK == rc)
            {
                Logger.logDebug(tag, "URLconnection read inputstream data now....");
                InputStream is = connection.getInputStream();
                
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                
                // Reads 2048 bytes at a time until read returns -1, so the full body is held in
                // memory.
                byte b[] = new byte[2048];
                int retVal = -1;
                while ( (retVal = is.read(b)) != -1 )
                	bs.write(b, 0, retVal);

                is.close();
                
                // Copying the bytes lets content outlive the connection, which the finally block
                // disconnects.
                content = new ByteArrayInputStream(bs.toByteArray());
                
                // Called after content is assigned, so the listener can read getStream right away.
                if ( this.listener != null )
                        this.listener.onLoaded(this);
            }
            else
            {                       
                Logger.logDebug(tag, "URLConnection return error code, is:"+rc);
                if(this.listener != null)
                	this.listener.onLoadFailed(this, new IllegalStateException(String.valueOf(rc)));
            }
        }
        catch(Exception e)
        {
            // Catches everything from a malformed URL to I/O errors. That includes an exception
            // thrown by onLoaded itself, which is then also reported through onLoadFailed.
            Logger.logDebug(tag, "URLConnection exception message is:"+e.getMessage());
            e.printStackTrace();
            if(this.listener !=null)
            	this.listener.onLoadFailed(this, e);
        }
        finally {
                // connection is still null only if URL parsing or openConnection threw.
                if ( connection != null ) {
                        connection.disconnect();
                }                
        }   	
    }

    /**
     * Null name and passwd become empty strings. The credentials are registered for AuthScope.ANY,
     * so they are offered to any host or realm that issues a challenge.
     */
    final void loadWithHttpClient(final String url, String name,
                    String passwd, String useragent) {

            if (url == null)
                    return;
            url.trim();
            if (name == null)
                    name = "";
            if (passwd == null)
                    passwd = "";

            final HttpParams httpParams = this.createHttpParams(useragent);
            DefaultHttpClient httpclient;
            // Only https URLs get the params from createHttpParams, a registry for ports 80 and
            // 443, a thread-safe connection manager and no Expect: 100-continue. Plain http uses a
            // client with default settings, so the timeout, redirect and user-agent params are not
            // applied there.
            if (url.startsWith("https:")) {
                    httpParams.setBooleanParameter(
                                    "http.protocol.expect-continue", false);
                    SchemeRegistry supportedSchemes = new SchemeRegistry();
                    supportedSchemes.register(new Scheme("http",
                                    PlainSocketFactory.getSocketFactory(), 80));
                    // A registration error is only printed, and building the client continues.
                    try {
                            supportedSchemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(),
                                            443));
                    } catch (Exception e) {
                            e.printStackTrace();                            
                    }
                    
                    // and create the ClientConnectionManager
                    ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, supportedSchemes);
                    httpclient = new DefaultHttpClient(ccm, httpParams);
            } else {
                    httpclient = new DefaultHttpClient();
            }

            CredentialsProvider credsProvider = httpclient.getCredentialsProvider();
            credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(name,
                            passwd));

            try {
                    HttpGet httpGet = new HttpGet(url);
                    HttpResponse response = httpclient.execute(httpGet);
                    response.addHeader("Cache-Control", "no-cache");

                    // Same rule as the URLConnection path: only 200 succeeds, and any other status
                    // is reported with its code as the exception message.
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (HttpURLConnection.HTTP_OK == statusCode) {
                            
        					ByteArrayOutputStream bs = new ByteArrayOutputStream();
                        
        					byte b[] = new byte[2048];
        					int retVal = -1;
                            InputStream responseInputStream = response
                                            .getEntity().getContent();
                            
                      		while ( (retVal = responseInputStream.read(b)) != -1 ) {
                          		bs.write(b, 0, retVal);
                      		}
                      		
                      		responseInputStream.close();
                          
                            content = new ByteArrayInputStream(bs.toByteArray());
                            
                            if ( this.listener != null )
                                    this.listener.onLoaded(this);
                    } else {
                            if (this.listener != null)
                                    this.listener.onLoadFailed(this, new IllegalStateException(
                                                    String.valueOf(statusCode)));
                    }
            } catch (Exception ex) {
                    ex.printStackTrace();
                    if (this.listener != null)
                            this.listener.onLoadFailed(this, ex);
            }
    }    
    
	/**
	 * Only loadWithHttpClient applies name and password. The URLConnection path, used on
	 * Gingerbread and later, sends no credentials.
	 */
	public void load(String url, String name, String password) {
		if(url==null)
			return ;
		startAsync(url, name, password, null);
	}

}
