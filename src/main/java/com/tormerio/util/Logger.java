/*
 * Writes Android log lines only when the app is signed with a debug certificate. Each public logX
 * method passes its priority through log, which reads the stack to find the calling method. It
 * appends that caller's simple class name to the tag and prefixes the message with the caller's
 * method and source line. isDebuggable decides once by reading the app's first signing certificate
 * and caching the answer in debuggable and debugChecked. Until AppUtils.appContext is set it
 * answers false without caching, so nothing is logged.
 */
package com.tormerio.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class Logger {
	
	private static boolean debuggable = false;
	private static boolean debugChecked = false;
    
	static private void log( int priority, String tag, String message ) {
        /*
         * Only print log when the debuggable is true
         */
        if( isDebuggable() ) {
            Throwable t = new Throwable();
            StackTraceElement elements[] = t.getStackTrace();

            // Index 0 is log itself and index 1 is the public logX wrapper, so index 2 is the
            // wrapper's caller. log must therefore be reached through exactly one wrapper, or the
            // wrong frame is reported.
            final int idx = 2;
            
            StackTraceElement elem = elements[idx];
            // Only the last segment after a dot is kept. An inner or anonymous class keeps its $
            // suffix, such as UrlLoader$1.
            String elemClassName[] = elem.getClassName().split("\\.");
            String className = elemClassName[elemClassName.length - 1];
            // Example: tag "ihsURLLoader" called from com.tormerio.remote.UrlLoader gives
            // "ihsURLLoader-UrlLoader". A null tag gives just "UrlLoader".
            String _tag = ( tag == null ) ? className : tag+"-"+className;

            String content;
            if ( elem.getLineNumber() > 0 )
                    content = String.format("%s() %s : %s", elem.getMethodName(), elem.getLineNumber(), message);
            else
                    content = String.format("%s() : %s", elem.getMethodName(), message);


            Log.println(priority, _tag, content);
        }

    }
    
    static public void logDebug( String message ) {
    	log( Log.DEBUG, null, message );
    }
    
    static public void logDebug( String tag, String message ) {
    	log( Log.DEBUG, tag, message );
    }

    static public void logVerbose( String tag, String message ) {
        log( Log.VERBOSE, tag, message );
    }

    /**
     * Returns false while appContext is null and retries on a later call. After the first check
     * with a context, the cached value is returned.
     */
    static public boolean isDebuggable() {
    	boolean result = false;
    	if(AppUtils.appContext!=null)
    	{
	        if(!debugChecked)
	        {
		        try
		        {
		            PackageInfo pis = AppUtils.appContext.getPackageManager().
		                    getPackageInfo(AppUtils.appContext.getPackageName(), PackageManager.GET_SIGNATURES);
	        		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		            Certificate[] cs = new Certificate[1];
		            // Only the first signature of the package is examined.
		            cs[0] = cf.generateCertificate(new ByteArrayInputStream(pis.signatures[0].toByteArray()));
			        X509Certificate x509 = (X509Certificate) cs[0];
		            
			        String issuer = x509.getIssuerDN().toString();
			        // This is a case-sensitive substring match on the issuer name, which on the
			        // SDK's debug keystore contains "Android Debug".
			        if ( issuer.contains("Android Debug") )     
			    	   debuggable = true;
			        else
			    	   debuggable = false;
		        }
		        catch(RuntimeException re)
		        {
		        	re.printStackTrace();
		        }
		        catch(PackageManager.NameNotFoundException nf)
			    {
		        	nf.printStackTrace();
			    }
		        catch(CertificateException ce)
			    {
		        	ce.printStackTrace();
			    }
		    	finally {
		    		// Set even when the check throws, so a failed check is remembered as not
		    		// debuggable and never retried.
		    		debugChecked = true;
		    	}
	        }
	        result = debuggable;
    	}

        return result;
    }
   
    static public void logError( String message ) {
    	log( Log.ERROR, null, message );
    }
    
    static public void logError( String tag, String message ) {
    	log( Log.ERROR, tag, message );
    }
    
    static public void logWarn( String message ) {
    	log( Log.WARN, null, message );
    }

    static public void logWarn( String tag, String message ) {
    	log( Log.WARN, tag, message );
    }    
}
