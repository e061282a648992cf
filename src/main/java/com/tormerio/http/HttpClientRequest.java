/*
 * Runs one HTTP exchange through Apache HttpClient for HttpEngine. It builds a request for the
 * configured method and applies the timeouts, redirect policy and headers. It attaches any POST or
 * PUT body in a progress-reporting entity, executes the request, and passes the status, headers
 * and body to a StreamHandler built from the callback, handler and direct flag. Every instance
 * uses one lazily built DefaultHttpClient, so settings that one request writes into that client's
 * params stay for the next request. The owner's cancel flag is checked before and after the
 * network call, and the finally block aborts the request.
 */
package com.tormerio.http;

import android.os.Handler;

import com.tormerio.net.util.DelegatingInputStream;
import com.tormerio.net.util.IoUtils;
import com.tormerio.net.util.MapUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class HttpClientRequest extends HttpEngine {
	private DefaultHttpClient client;
	/**
	 * The current call's request is kept in a field so the finally block can abort it. It is set
	 * back to null afterwards.
	 */
	private HttpRequestBase request;
	
	/**
	 * Built once by getClient and reused by every instance of this class.
	 */
	private static DefaultHttpClient sharedClient = null;
	
	
	public HttpClientRequest() {
		super();
	}
	
	/**
	 * Maps HttpMethod to the matching Apache request class, and any other value falls back to GET.
	 * Only the POST and PUT classes accept an entity, which the cast in execute depends on.
	 */
	public HttpRequestBase createRequest(HttpMethod method){
		HttpRequestBase ret = null;
		switch (method){
		case GET:
			ret = new HttpGet();
			break;
		case POST:
			ret = new HttpPost();
			break;
		case HEAD:
			ret = new HttpHead();
			break;
		case PUT:
			ret = new HttpPut();
			break;
		case DELETE:
			ret = new HttpDelete();
			break;
		default:
			ret = new HttpGet();
			break;
		}
		return ret;
	}
	
	@Override
	public void cancel() {
		// Sets the flag inherited from HttpEngine. A call already blocked inside client.execute is
		// not interrupted by this.
		cancelled = true;
	}

	@Override
	protected void execute(String url, RequestConfig config, RequestCallback callback, Handler handler, boolean direct) {
		client = null;
		// config.url is overwritten with the url argument, and the request URI below is parsed
		// from it.
		config.url = url;
		DelegatingInputStream in = null;
		StreamHandler streamHandler = new StreamHandler(callback, handler, direct);
		
		
		request = null;
		
		try {
			request = createRequest(config.method);			
			// A malformed URL throws URISyntaxException here, and the error is reported through
			// dispatchFailure.
			java.net.URI requestUri = new URI(config.url);
			request.setURI(requestUri);
			
			client = getClient();
			HttpParams params = client.getParams();
			// Timeouts are in milliseconds. They are written into the shared client's params, so
			// they stay for later requests on that client.
			HttpConnectionParams.setConnectionTimeout(params, config.connectTimeout);
			HttpConnectionParams.setSoTimeout(params, config.readTimeout);
			if (config.followRedirects != null) HttpClientParams.setRedirecting(params, config.followRedirects);			
			client.setParams(params);

			if (config.useCaches != null) {
				request.setHeader("Cache-Control", "no-cache");
			}

			if (!MapUtils.isNullOrEmpty(config.headers.getMap())){
				for (Map.Entry<String,List<String>> e : config.headers.getMap().entrySet()){
					List<String> vs = e.getValue();
					if (vs != null) {
						// The first value replaces any existing header of that name, and further
						// values are appended. For example, a key mapped to [a, b] is sent as two
						// headers. A null value list is skipped.
						boolean first = true;
						for (String v : e.getValue()){
							if (first){
								request.setHeader(e.getKey(), v);
								first = false;
							}
							else {
								request.addHeader(e.getKey(), v);
							}
						}
					}
				}
			}
			if (config.method == HttpMethod.POST || config.method == HttpMethod.PUT){
				// The cast holds because createRequest returns HttpPost or HttpPut for these two
				// methods.
				HttpEntityEnclosingRequestBase entityRequest = (HttpEntityEnclosingRequestBase) request;
				// Body sources are tried in this order: byte array, file, input stream. Only the
				// first non-null one is sent, and a POST with none of them goes out without an
				// entity.
				if (config.body != null){

					entityRequest.setEntity(new ProgressEntity(new ByteArrayInputStream(config.body), config.body.length, callback, direct, handler, config));
				}
				else if (config.file != null) {
					entityRequest.setEntity(new ProgressEntity(new FileInputStream(config.file), config.file.length(), callback, direct, handler, config));
				}
				else if (config.inputStream != null){

					// A stream of unknown length is read fully into memory so that ProgressEntity
					// gets an exact length. Each read takes at most config.bufferSize bytes, so a
					// 10,000-byte stream with a bufferSize of 4096 needs at least three reads.
					ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
					BufferedInputStream bufferedIn = new BufferedInputStream(config.inputStream);
					byte[] buf = new byte[config.bufferSize];
					int read;
					while ((read = bufferedIn.read(buf)) != -1) {
						outBuf.write(buf, 0, read);
					}
					byte[] binaryBody = outBuf.toByteArray();
				
					entityRequest.setEntity(new ProgressEntity(new ByteArrayInputStream(binaryBody),
												binaryBody.length, callback, direct, handler, config));
					// Closing the buffered wrapper also closes the caller's stream, once the copy
					// is done.
					IoUtils.close(bufferedIn);
					IoUtils.close(outBuf);
				
				}
			}
			
			
			
			// Checked just before sending. If the owner has cancelled, nothing is dispatched, and
			// the finally block still aborts the request.
			if (config.getOwner().isCancelled()){
				return;
			}
			
			HttpResponse response = client.execute(request);
			
			// If the owner cancelled while the response was awaited, abort drops the connection
			// and no callback is dispatched.
			if (config.getOwner().isCancelled()){
				request.abort();
				return;
			}
			
			int statusCode = response.getStatusLine().getStatusCode();

			String responseMessage = response.getStatusLine().getReasonPhrase();
			Header[] responseHeaders = response.getAllHeaders();
			// Headers are reduced to one value per name. When a name repeats, such as Set-Cookie,
			// only the last value is kept.
			Map<String,String> headers_in = new HashMap<String,String>(0);
			for (Header header : responseHeaders){
				headers_in.put(header.getName(), header.getValue());
			}
			// Status and headers are dispatched before the body is read, so the callback gets them
			// even if reading fails later.
			streamHandler.dispatchResponse(statusCode, responseMessage, headers_in, config);
			
			// HEAD requests and statuses such as 204 come without an entity, read as an empty body.
			InputStream content = response.getEntity() == null ? new DelegatingInputStream() : response.getEntity().getContent();
			in = new DelegatingInputStream(content);
			// dispatchConnected follows only when readBody returns normally. Any error goes to
			// dispatchFailure instead.
			streamHandler.readBody(in, config, request);
			streamHandler.dispatchConnected(config);
			
			
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Both catch blocks report the same way: the stack trace is printed, then the error
			// goes to dispatchFailure.
			streamHandler.dispatchFailure(e, config);
		}
		catch (Exception e) {
			e.printStackTrace();
			streamHandler.dispatchFailure(e, config);
		}
		finally {
			IoUtils.close(in);
			// The request is aborted even after a complete read. The field is then cleared so it
			// never points at a finished request.
			if (request != null) {request.abort(); request = null;}

		}
	}



	/**
	 * Builds the shared client on the first call. Expect-continue is turned off, so bodies are
	 * sent without waiting for a 100 response. http maps to port 80 and https to 443, on a
	 * ThreadSafeClientConnManager so that concurrent requests can share the client.
	 */
	public synchronized DefaultHttpClient getClient(){
        if (sharedClient != null){
			return sharedClient;
		}
		else {
			DefaultHttpClient ret = null;
	        try {
	        	HttpParams params = new BasicHttpParams();
	        	params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
	            SchemeRegistry schemeRegistry = new SchemeRegistry();
	            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	            // Registering https scheme so that our client advertises this scheme.
	            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

				ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
	            sharedClient = new DefaultHttpClient(connectionManager, params);

	        }
	        catch (Exception e){
	        	// If building the pooled client throws, a DefaultHttpClient with default settings
	        	// becomes the shared client instead.
	        	ret = new DefaultHttpClient();
				sharedClient = ret;
	        }

			
			return sharedClient;
		}
	}
	
	

}
