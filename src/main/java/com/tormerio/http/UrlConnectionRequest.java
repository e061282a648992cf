/*
 * Runs one HTTP exchange over HttpURLConnection for HttpEngine. It opens the connection and
 * applies the timeouts, method, redirect, cache and header settings. It fixes the body length for
 * POST and PUT, has a StreamHandler write the body, then reads the status, the headers and either
 * the response stream or the error stream. Each result goes through the StreamHandler built from
 * the callback, handler and direct flag, and any exception ends in dispatchFailure. The finally
 * block closes both streams and disconnects, so each connection object lasts only one execute
 * call.
 */
package com.tormerio.http;

import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.tormerio.net.util.DelegatingInputStream;
import com.tormerio.net.util.IoUtils;
import com.tormerio.net.util.MapUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class UrlConnectionRequest extends HttpEngine {
	private HttpURLConnection conn;
	
	public UrlConnectionRequest() {
		super();
	}
	
	/**
	 * Responses with status 400 and above are read from getErrorStream, because getInputStream
	 * throws for them.
	 */
	private boolean isErrorStatus(int status) {
		return status >= 400;
	}
	@Override
	public void cancel() {
		// Sets the flag inherited from HttpEngine. Between steps, execute checks
		// config.getOwner().isCancelled().
		cancelled = true;
	}

	@Override
	protected void execute(String url, RequestConfig config, RequestCallback callback, Handler handler, boolean direct) {
		conn = null;
		config.url = url;
		DelegatingInputStream in = null;
		StreamHandler streamHandler = new StreamHandler(callback, handler, direct);
		
		BufferedOutputStream out = null;
		Closeable closeableToClose = null;

		
		try {
		
			URL mUrl = new URL(config.url);
			conn = (HttpURLConnection) mUrl.openConnection();
			conn.setConnectTimeout(config.connectTimeout);
			conn.setReadTimeout(config.readTimeout);
			conn.setDoInput(true);
			// The verb string comes from HttpMethod.toString(), and setRequestMethod throws
			// ProtocolException for any name it does not recognise.
			conn.setRequestMethod(config.method.toString());
			if (config.followRedirects != null) conn.setInstanceFollowRedirects(config.followRedirects);
			if (config.useCaches != null)       conn.setUseCaches(config.useCaches);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				// From API 14 on, each request asks the server to close the connection after the
				// response, so the connection is not kept alive for reuse.
				conn.setRequestProperty("Connection", "close");
			}

			if (!MapUtils.isNullOrEmpty(config.headers.getMap())){
				for (Map.Entry<String,List<String>> e : config.headers.getMap().entrySet()){
					List<String> vs = e.getValue();
					if (vs != null) {
						boolean first = true;
						for (String v : e.getValue()){
							if (first){
								conn.setRequestProperty(e.getKey(), v);
								first = false;
							}
							else {
								conn.addRequestProperty(e.getKey(), v);
							}
						}
					}
				}
			}


			boolean hasBody = false;
			if (config.method == HttpMethod.POST || config.method == HttpMethod.PUT){

				if (config.body != null){
					hasBody = true;
					// Fixed-length streaming sends a Content-Length header and writes the body
					// without buffering the whole of it in the connection.
					conn.setFixedLengthStreamingMode(config.body.length);
				}
				else if (config.file != null){
					hasBody = true;
					conn.setFixedLengthStreamingMode((int)config.file.length());
				}


				//we are ready to get the body, but if the actual body is an input stream,
				//we have to read it in.

				else if (config.inputStream != null){

					hasBody = true;

					byte[] buf = new byte[config.bufferSize];
					ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
					int read;
					while ((read = config.inputStream.read(buf)) != -1) {
						outBuf.write(buf, 0, read);
					}
					// The drained bytes replace config.body, so the fixed length below is exact.
					// For example, a 10,000-byte stream gives a length of 10,000.
					config.body = outBuf.toByteArray();

					conn.setFixedLengthStreamingMode(config.body.length);
				}

			}

			// setDoOutput must come before getOutputStream. With no body, out stays null and
			// writeRequest receives null.
			if (hasBody) {
				conn.setDoOutput(true);
				out = new BufferedOutputStream(conn.getOutputStream());
				closeableToClose = out;
			}
			streamHandler.writeRequest(out, config);
			
			// If the owner has cancelled, the method returns without any callback, and the finally
			// block still disconnects.
			if (config.getOwner().isCancelled()){
				return;
			}
			
			// connect() does nothing if getOutputStream has already opened the connection.
			this.conn.connect();
			
			if (config.getOwner().isCancelled()){
				return;
			}
			 
			int statusCode = conn.getResponseCode();
			String responseMessage = conn.getResponseMessage();
			
			
			Map<String,List<String>> headerFields = conn.getHeaderFields();
			Map<String,String> headers_in = new HashMap<String,String>(0);
		    // Values of a repeated header are joined with commas, so [a, b] becomes "a,b".
		    // getHeaderFields puts the status line under a null key, and HashMap accepts that key.
		    for (Map.Entry<String,List<String>> entry : headerFields.entrySet()){
		    	String vString = TextUtils.join(",", entry.getValue());
		    	headers_in.put(entry.getKey(), vString);
		    }


			streamHandler.dispatchResponse(statusCode, responseMessage, headers_in, config);
			

			if (isErrorStatus(statusCode)){
				// An error status without a body has no error stream, read as an empty body.
				in = conn.getErrorStream() == null ? new DelegatingInputStream() : new DelegatingInputStream(new BufferedInputStream(conn.getErrorStream()));
			}
			else {
				in = new DelegatingInputStream(new BufferedInputStream(conn.getInputStream()));
			}
			
			// dispatchConnected runs only after the whole response has been read without an
			// exception.
			streamHandler.readResponse(in, config);
			streamHandler.dispatchConnected(config);
		} 
		catch (Exception e) {
			e.printStackTrace();
			streamHandler.dispatchFailure(e, config);
		}
		finally {
			IoUtils.close(in);
			IoUtils.close(closeableToClose);
			if (conn != null){
				conn.disconnect();
				conn = null;
			}
		}
	}


}
