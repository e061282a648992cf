/*
 * Resolves an http(s) address into the socket URL for an HttpConnection as an AsyncTask.
 * doInBackground runs fetchRedirect off the main thread. onPostExecute then either reports failure
 * to the caller's listener and marks the connection DISCONNECTED, or calls connect again with the
 * result. errorMessage carries the failure text from the background step to that callback.
 */
package com.tormerio.connection;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

class RedirectResolver  extends AsyncTask {
    final HttpConnection connection ;
    String errorMessage = null;
    
    RedirectResolver(HttpConnection connection){
        this.connection = connection;
    }

    /**
     * A 200 reply must be JSON with code 0 and a data.url string, while a 301 or 302 reply
     * supplies the Location header. Every other outcome leaves url null and sets errorMessage.
     */
    protected String fetchRedirect(String... target){
        String url = null;
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpGet httpGet = new HttpGet(target[0]);
            HttpResponse response = httpclient.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            
            if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                JSONObject json = new JSONObject(out.toString());
                if (json.getInt("code") == 0){
                    url = json.getJSONObject("data").getString("url");
                }else{
                    errorMessage = "response read code != 0";
                }
                
            } else if (statusLine.getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY || statusLine.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY){
                Header locationHeader = response.getFirstHeader("Location");
                if (locationHeader != null){
                    url = locationHeader.getValue();
                }else{
                    errorMessage = "status code is SC_MOVED, and location is null";
                }
            } else {
                // Closes the connection.
                response.getEntity().getContent().close();
                errorMessage = statusLine.getReasonPhrase();
                // Thrown into the catch below, which sets errorMessage again to this same reason
                // phrase.
                throw new ConnectionException(statusLine.getReasonPhrase());
            }
        } catch (Exception e) {
            // Any failure, including a missing JSON key or a null entity, ends here, and the
            // method returns null.
            errorMessage = e.getMessage();
        }
        return url;
    }
    
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (result == null){
            if (connection.listener != null){
                connection.listener.onError(8, errorMessage);
            }
            connection.state = ConnectionState.DISCONNECTED ;
        }else{
            try {
                if (connection.listener != null){
                    // The caller hears onConnected before the socket connect starts; a resolved
                    // URL that is again http(s) goes back through this resolver.
                    connection.listener.onConnected();
                }
                connection.connect(result, connection.headers, connection.listener, connection.config);
            } catch (ConnectionException e) {
                e.printStackTrace();
                if (connection.listener != null){
                    connection.listener.onError(2, e.getMessage());
                }
            }
        }
    }

    @Override
    protected Object doInBackground(Object... target) {
        return fetchRedirect((String[])target);
    }

    /**
     * Casts back to String so that the typed overload above runs.
     */
    @Override
    protected void onPostExecute(Object object) {
        onPostExecute((String)object);
    }
}
