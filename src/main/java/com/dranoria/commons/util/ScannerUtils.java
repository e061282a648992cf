/*
 * Static helpers and shared state for a barcode and QR scanning app; other code reads and writes
 * the public static fields (location, typefaces, scan flags, last value) directly. Four asset
 * property lists load when the class initializes, and the user agent picker reads one of them. The
 * two static initializers must keep their order: the first registers the BouncyCastle provider so
 * that the second can create the shared AES cipher by provider name "BC". The remaining helpers
 * parse and format prices, save bitmaps, copy streams, strip HTML, percent-encode URLs, sign with
 * HMAC and look up the local IPv4 address.
 */
package com.dranoria.commons.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.util.Log;

import com.tormerio.remote.RemoteConfig;
import com.tormerio.util.AppUtils;
import com.tormerio.util.Logger;
import com.tormerio.util.PropertyList;
import com.dranoria.commons.qrcode.QrType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.conn.util.InetAddressUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class ScannerUtils {
	/**
	 * getDealsURL treats 0.0 in either coordinate as no known location.
	 */
	public static double latitude = 0.0;
	public static double longitude = 0.0;
	
	/**
	 * loadAssetBitmap overwrites this on every call with the current activity's asset manager.
	 */
	public static AssetManager assets;
	public static Map cache = new HashMap();

	public static Typeface primaryTypeface;
	public static Typeface secondaryTypeface;
	public static Typeface tertiaryTypeface;
	public static Typeface quaternaryTypeface;
	public static Typeface quinaryTypeface;

	public static boolean isReady = false;
	public static boolean locationEnabled = false;

	public static boolean isDebug = false;
	
	public static boolean beepEnabled = true;
	public static boolean vibrateEnabled = true;
	public static boolean hasScanResult = false;

	public static String lastValue = "";
	
	public static boolean isQrCodeResult = true;

	/**
	 * These maps load once, during class initialization, in declaration order.
	 */
	public static Map googleDomainMapping = PropertyList.loadAssetConfig("GoogleDomainMapping.plist");
	public static Map apiConfig = PropertyList.loadAssetConfig("APIs.plist");
	public static Map currencyCodes = PropertyList.loadAssetConfig("CurrencyCode.plist");
	public static Map userAgents = PropertyList.loadAssetConfig("UserAgent.plist");
	
	// great-circle distance in miles, rounded to two decimals
	public static float distanceMiles(float lng, float lat, float toLng,
			float toLat) {
		// Radius in miles, so the distance comes out in miles; a is the haversine of the central
		// angle and c is that angle in radians.
		double earthRadius = 3958.75;
		double latDiff = Math.toRadians(toLat - lat);
		double lngDiff = Math.toRadians(toLng - lng);
		double a = Math.sin(latDiff / 2) * Math.sin(latDiff / 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(toLat))
				* Math.sin(lngDiff / 2) * Math.sin(lngDiff / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double distance = earthRadius * c;

		// Math.round on a float returns an int, and dividing by 100.0F keeps two decimals, e.g.
		// 12.3456 becomes 1234.56, rounds to 1235, then 12.35.
		return Math.round((float) distance * 100) / 100.0F;
	}
	
	/**
	 * Returns 0 when the text has no digit; otherwise Float.parseFloat throws
	 * NumberFormatException if the cleaned text is not one number, e.g. "1.2.3" with isRepeatNum
	 * false. Example: "€1.234,50" with isRepeatNum true becomes "1.234,50", then "1234,50", then
	 * 1234.5; "$1,234.50" with false becomes "1234.50".
	 */
	public static float parsePrice(String price, boolean isRepeatNum)
	{
	    float priceF = 0;

	    if(!price.matches("(?s).*[0-9].*")){
	        priceF = 0;
	    }
	    
	    else{
	    	// keep only digits, signs and separators
	    	final Pattern nonPriceChars = Pattern.compile("[^0-9+,.]");
	    	Matcher matcher= nonPriceChars.matcher(price);
	        price = matcher.replaceAll("").trim();
	        System.out.println(price);
	        
	        // isRepeatNum: '.' groups thousands and ',' marks decimals
	        if(isRepeatNum)
	        {
	        	// Dots must go before commas turn into dots, or the decimal point would be removed
	        	// too.
	        	price = price.replace(".", "");
	        	price = price.replace(",", ".");
	        	priceF = Float.parseFloat(price);
	        }
	        else
	        {
	        	price = price.replace(",", "");
	        	priceF = Float.parseFloat(price);
	        }
	    }

		return priceF;
	}

	/**
	 * Returns null when the asset cannot be opened or read; AppUtils.currentActivity must be set,
	 * since it is dereferenced first.
	 */
	public static Bitmap loadAssetBitmap(String assetName) {

		assets = AppUtils.currentActivity.getResources().getAssets();
		Bitmap bitmap = null;
		try {
			InputStream is = assets.open(assetName);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			bitmap = null;
			e.printStackTrace();
		}

		return bitmap;

	}

	/**
	 * A media store row is inserted first and the JPEG is then written into it at quality 80; if
	 * the bitmap is null or any step throws, the row is deleted, so the caller gets either a Uri
	 * with image data written or null.
	 */
	public static final Uri insertImageToMediaStore(
			ContentResolver contentResolver, Bitmap thumbnail, String title,
			String description) {

		ContentValues values = new ContentValues();
		values.put(Images.Media.TITLE, title);
		values.put(Images.Media.DESCRIPTION, description);
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		Uri uri = null;

		try {
			uri = contentResolver.insert(Images.Media.EXTERNAL_CONTENT_URI,
					values);
			if (thumbnail != null) {
				OutputStream imageOut = contentResolver.openOutputStream(uri);

				try {
					thumbnail.compress(Bitmap.CompressFormat.JPEG, 80,
							imageOut);
				} finally {
					// Closing in finally runs even if compress throws, before the outer catch
					// deletes the row.
					imageOut.close();
				}
			} else {
				Log.e("Save Photos", "Failed to create thumbnail, removing original");
				contentResolver.delete(uri, null, null);
				uri = null;
			}
		} catch (Exception e) {
			Log.e("Save Photos", "Failed to insert image", e);
			if (uri != null) {
				contentResolver.delete(uri, null, null);
				uri = null;
			}
		}
		return uri;
	}

	/**
	 * Writes the bitmap as PNG into a BarcodeScanner folder under the external storage root,
	 * creating the folder if needed; a leading "/" is added so the name joins that path. A failed
	 * createNewFile is only logged and the write is still tried; a failed write returns null, and
	 * an existing file of the same name is overwritten.
	 */
	public static File saveBitmapToFile(Bitmap bitmap, String fileName) {
		Bitmap bm = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(),
				bitmap.getHeight(), false);
		File myDir = new File(Environment.getExternalStorageDirectory() + "/"
				+ "BarcodeScanner");
		if (!myDir.exists()) {
			myDir.mkdirs();
		}
		fileName = "/" + fileName;
		File file = new File(Environment.getExternalStorageDirectory()
				+ "/BarcodeScanner" + fileName);
		try {
			file.createNewFile();
		} catch (IOException e1) {
			Log.d("FFF", "The file can not be created!");
			e1.printStackTrace();
		}

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// PNG is lossless, so the encoder ignores the quality argument.
		bm.compress(Bitmap.CompressFormat.PNG, 100, buffer);
		byte[] bytes = buffer.toByteArray();
		FileOutputStream fo;
		try {
			fo = new FileOutputStream(file);
			if (fo != null) {
				fo.write(bytes);
				fo.flush();
				fo.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			file = null;
		} catch (IOException e) {
			e.printStackTrace();
			file = null;
		}

		try {
			buffer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return file;
	}

	// picks a user agent, each one weighted by its count in "UserAgentDic"
	public static String randomUserAgent() {
		
		// Each name is added as many times as its count, so with {A=3, B=1} the list is [A, A, A,
		// B] and A is picked three times as often. Counts must be Integer values or the cast
		// throws; if every count is zero the list is empty and the modulo throws
		// ArithmeticException.
		Map dict = (Map) userAgents.get("UserAgentDic");
		Iterator iter = dict.entrySet().iterator();
		ArrayList ary = new ArrayList();
		
		while(iter.hasNext())
		{
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			int value = (int) entry.getValue();
			
			for(int i = 0; i < value; i++)
			{
				ary.add(key);
			}
		}
		
		// The seed is the current time, so calls within the same millisecond pick the same index.
		int randomIndex = new Random(System.currentTimeMillis()).nextInt(10000) % ary.size();
		return (String) ary.get(randomIndex);
	}

	/**
	 * An empty country code gives the upper-cased code directly before the amount, e.g.
	 * "EUR12.50"; USD in "US" gives "$12.50"; anything else uses the default locale's currency
	 * format with the given currency, and Currency.getInstance throws IllegalArgumentException for
	 * an unknown code.
	 */
	public static String formatCurrency(float f, String currency,
			String countryCode) {
		String modifiedCurrency = currency.toUpperCase();
		String formattedString = "";
		if (countryCode.length() == 0) {
			formattedString = String.format("%s%.2f", modifiedCurrency, f);
		} else {
			if (modifiedCurrency.equals("USD")
					&& countryCode.equals("US")) {
				formattedString = String.format("$%.2f", f);
			} else {
				Logger.logDebug("OUTPUT", modifiedCurrency);
				NumberFormat format = NumberFormat.getCurrencyInstance();
				format.setCurrency(Currency.getInstance(modifiedCurrency));
				formattedString = format.format(f);
			}
		}
		return formattedString;
	}

	/**
	 * Returns null for any QrType not listed below.
	 */
	public static String toDisplayName(QrType type) {
		String displayName = null;
		switch (type) {
		case QR_TEXT:
			displayName = "Text";
			break;
		case QR_CONTACT:
			displayName = "Contact";
			break;
		case QR_URL:
			displayName = "URL";
			break;
		case QR_PHONENUMBER:
			displayName = "Phone";
			break;
		case QR_EMAIL:
			displayName = "Email Msg";
			break;
		case QR_EMAILADDRESS:
			displayName = "Email";
			break;
		case QR_MESSAGE:
			displayName = "SMS";
			break;
		case QR_EVENT:
			displayName = "Event";
			break;
		case QR_LOCATION:
			displayName = "Map";
			break;
		default:
			break;

		}
		return displayName;
	}

	// one "key: value" line per entry of ParsedResult.buildEntries()
	public static String buildKeyValueString(ArrayList entries) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < entries.size(); i++) {
			Map entry = (Map) entries.get(i);
			String key = (String) entry.get("keyname");
			if (sb.length() > 0)
				sb.append("\n");
			sb.append(key).append(": ").append(entry.get(key));
		}
		return sb.toString();
	}

	/**
	 * The bytes are decoded with the platform default charset, and the input stream is closed
	 * after copying.
	 */
	public static String streamToString(InputStream in, String encoding)
			throws IOException {
		ByteArrayOutputStream outStr = new ByteArrayOutputStream();
		copyStream(in, outStr);
		in.close();
		String ret = outStr.toString();
		try {
			outStr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Reads 1024-byte chunks until read returns -1, writing only count bytes because a read can
	 * fill part of the buffer; neither stream is closed here.
	 */
	private static void copyStream(InputStream is, OutputStream os)
			throws IOException {
		final int BUF_SIZE = 1024;
		byte[] bytes = new byte[BUF_SIZE];
		while (true) {
			int count = is.read(bytes, 0, BUF_SIZE);
			if (count == -1) {
				break;
			}
			os.write(bytes, 0, count);
		}
	}

	/**
	 * Removes every entry through the iterator; a map whose iterator does not support remove
	 * throws UnsupportedOperationException.
	 */
	public static void clearMap(Map map) {

		Iterator iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			iter.next();
			iter.remove();

		}
	}

	/**
	 * Reads the property list again on every call; returns null if the key is absent.
	 */
	public static String getBundleIdentifier() {
		Map info = PropertyList.loadAssetConfig("BarcodePro-Info.plist");
		return (String) info.get("CFBundleIdentifier");
	}

	/**
	 * Steps run in order: complete tags on one line become spaces, then a "<" running to a line
	 * break, then one leftover ">" with the text before it on its line. Example: "a<b>c" becomes
	 * "a c" and "x>y" becomes " y"; both entities become a space, not their characters.
	 */
	public static String stripHtml(String html) {
		return html.replaceAll("<(.*?)\\>", " ") // Removes all items in brackets
						.replaceAll("<(.*?)\\\n", " ")// unclosed tags up to a line break
						.replaceFirst("(.*?)\\>", " ") // text before a stray closing bracket
						.replaceAll("&nbsp;", " ") // html entities
						.replaceAll("&amp;", " ");
	}

	/**
	 * Zeros are dropped only while the text is longer than length, e.g. ("000123", 4) gives "0123"
	 * and ("000", 1) gives "0".
	 */
	public static String trimLeadingZeros(String text, int length) {
		while (text.length() > length && text.startsWith("0")) {
			text = text.substring(1);
		}
		return text;
	}
	
	static{
		// Static initializers run in textual order, so this provider is registered before the next
		// block looks up "BC".
		Security.addProvider(new BouncyCastleProvider());
	}
	
	/**
	 * Shared by every aesEncrypt call, which reinitializes it each time; if the lookup below fails
	 * it stays null and aesEncrypt's catch returns null.
	 */
	public static Cipher aesCipher;
	static{
		  try {
		      aesCipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
		  }
		  catch (NoSuchAlgorithmException e) { e.printStackTrace();}
		  catch (NoSuchProviderException e) { e.printStackTrace();} 
		  catch (NoSuchPaddingException e) { e.printStackTrace(); }		
	 }
	
	/**
	 * The key is the password's default-charset bytes, so it must be 16, 24 or 32 bytes long or
	 * init throws and null is returned; the result is the Base64 text of the ciphertext.
	 */
	public static String aesEncrypt(String message, String password)
	{
		try {
			
			SecretKeySpec skeyAES = new SecretKeySpec(password.getBytes(),"AES");		
			aesCipher.init(Cipher.ENCRYPT_MODE, skeyAES);

			String b64 = new String(Base64.encode(aesCipher.doFinal(message.getBytes())));
			
			return b64;
		} 		
		catch (Exception e) { e.printStackTrace();	}

		return null;
	}
	
	/**
	 * Builds its own cipher instead of the shared one; adding an already installed provider again
	 * leaves the list unchanged. A wrong key or damaged input fails in doFinal and returns null.
	 */
	public static String aesDecrypt(String message, String password){
		
		try {
			SecretKeySpec skeyAES = new SecretKeySpec(password.getBytes(),"AES");
			
			Security.addProvider(new BouncyCastleProvider());
			Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
		    aesCipher.init(Cipher.DECRYPT_MODE, skeyAES);
		    String decryptedData = new String(aesCipher.doFinal(Base64.decode(message.getBytes())));
		      
		     return decryptedData ;
		    
		}
		catch (Exception e) { e.printStackTrace();	}
		
		return null;
	}
	
	// returns the message unchanged if signing fails
	public static String hmacSha256(String message, String key)
    {
        try {

            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);

            byte[] rawHmac = mac.doFinal(message.getBytes("UTF-8"));
            String result = new String(Base64.encode(rawHmac));
            return result;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }
	
	/**
	 * Returns a new list of the arguments in order; no arguments give an empty list.
	 */
	public static ArrayList listOf(Object... objects)
	{
	    int i = 0;
	    ArrayList ary = new ArrayList();
	    while(i < objects.length)
	    {
	        ary.add(objects[i++]);
	    }
	    
	    return ary;
	}

	// arguments come in pairs of value, key
	public static Map mapOf(Object... objects) {
	    if (objects.length % 2 != 0) {
	        throw new IllegalArgumentException("The array has to be of an even size - size is " + objects.length);
	    }
	
	    Map results = new HashMap();
	    
	    int i = 0;
	    while (i < objects.length) {
	        results.put((String) objects[i + 1], objects[i]);
	        i += 2;
	    }
	
	    return results;
	}

	/**
	 * Reads the country from the application context's locale, which can be an empty string.
	 */
	public static String getCountryCode()
	{
		String countryCode = AppUtils.appContext.getResources().getConfiguration().locale.getCountry();
		Logger.logDebug("OUTPUT", "country code: " + countryCode);
		return countryCode;
	}

	/**
	 * Config is taken from the remote config, then the saved file, then the bundled asset. The
	 * format is read from Data, Application, DealAPIURL, HotURL; without DealAPIURL it stays empty
	 * and so does the URL. Its four arguments are app id, app key, "lat,lng" or the local IP, and
	 * the local IP.
	 */
	public static String getDealsURL()
	{
        // Only used to log how long the URL took to build.
        long timeS = System.currentTimeMillis();
        
        float lat  = (float) latitude;
        float lng = (float) longitude;
        
        Map remoteConfig = RemoteConfig.getInstance().getConfigData();
       
        if (remoteConfig == null)
        {
        	Logger.logDebug("OUTPUT", "getting remoteConfig data from remoteConfig failed, trying to get from file dir");
            remoteConfig = PropertyList.loadSavedConfig("HSRemoteConfig.pa");
            if (remoteConfig == null)
            {
            	Logger.logDebug("OUTPUT", "getting remoteConfig data from file dir failed, trying to get from assets dir");
                remoteConfig = PropertyList.loadAssetConfig("HSRemoteConfig.pa");
            }
            else Logger.logDebug("OUTPUT", "getting remoteConfig data from file dir success");
        }

        String urlFormat = "";

        Map data = (Map) remoteConfig.get("Data");
        Map app = (Map) data.get("Application");
        Map dealAPIInfo = (Map) app.get("DealAPIURL");

        if (dealAPIInfo != null) 
        {
        	urlFormat = (String) dealAPIInfo.get("HotURL");
        }

        final String APP_ID = "YOUR_APP_ID";
        final String APP_KEY = "YOUR_APP_KEY";
      
        String url;
        
        // without a known location the local IP is sent in its place
        if (lat != 0.0 && lng != 0.0)
        {
        	url = String.format(urlFormat, APP_ID, APP_KEY, String.valueOf(lat) + "," + String.valueOf(lng), ScannerUtils.getLocalIpAddress());
        }
        else
        {
        	url = String.format(urlFormat, APP_ID, APP_KEY, ScannerUtils.getLocalIpAddress(), ScannerUtils.getLocalIpAddress());
        }
        
        Logger.logDebug("OUTPUT", "Utility getDealsURL time cost:" + (System.currentTimeMillis() - timeS) + "ms");
        return url;
	}
	
	/**
	 * Bytes at or below 32, at or above 127, and the listed punctuation become uppercase %XX,
	 * while reserved characters such as '/', '?' and '&' pass through. Example: "a b" gives
	 * "a%20b" and "é" in UTF-8 gives "%C3%A9"; an unsupported encoding fails in getBytes and the
	 * input is returned unchanged.
	 */
	public static String urlEncode(String url, String encoding)
	{
        StringBuilder sb = null;
        try {
            byte[] bytes = url.getBytes(encoding);
            sb = new StringBuilder(bytes.length);
            for (int i = 0; i < bytes.length; i++)
            {
                // Java bytes are signed, so -61 becomes 195 and the checks and %02X see 0 to 255.
                int b = bytes[i] < 0 ? bytes[i] + 256 : bytes[i]; // convert from signed
                if (b <= 32 || b >= 127 || b == '"' || b == '%' || b == '<' || b == '>' || b == ' ' || b == '[' || b == '\\' || b == ']' || b == '^' || b == '`' || b == '{' || b == '|' || b == '}')
                {
                    sb.append(String.format("%%%02X", b));
                }
                else
                {
                    sb.append((char) b);
                }
            }
        } 
        catch (Exception ex) {
        	ex.printStackTrace();
        }
        
        if (sb != null) 
        {
            return sb.toString();
        } 
        else 
        {
            return url;
        }
    }
	
	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order, or null when
	 * there is none or the lookup throws SocketException.
	 */
	public static String getLocalIpAddress() {
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddress = intf.getInetAddresses(); enumIpAddress.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddress.nextElement();
	                if (!inetAddress.isLoopbackAddress()) {
	                    String host = inetAddress.getHostAddress();
	                    boolean isIPv4 = InetAddressUtils.isIPv4Address(host);
	                    if (isIPv4) return host;
	                }
	            }
	        }
	    } 
	    catch (SocketException ex) 
	    {
	        ex.printStackTrace();
	    }
	    return null;
	}
	
	/**
	 * Only reports whether the named package is installed; AppUtils.currentActivity must be set.
	 */
	public static boolean isGooglePlayServicesInstalled()
	{
		boolean isInstalled = false;
	    try 
	    {
	        AppUtils.currentActivity.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
	        isInstalled = true;
	    } 
	    catch (PackageManager.NameNotFoundException e) 
	    {
	        isInstalled = false;
	    }
	    
	    return isInstalled;
	}
}
