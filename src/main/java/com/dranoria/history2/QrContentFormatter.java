/*
 * Turns the fields collected for one QR content type into the encoded string for that type: plain
 * text, a URL:, MATMSG:, SMSTO, MAILTO: or TEL: string, or a vCard for contacts. Values are read
 * from a HashMap by fixed keys, and missing optional keys are left out.
 */
package com.dranoria.history2;

import com.dranoria.commons.qrcode.QrType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class QrContentFormatter {
	/*
	 * 根据QR内容的不同的展示类型和收集的内容，组合成字符串格式的二维码内容
	 */
	public static String formatContent(QrType type, HashMap content) {
		// Stays null for any type not handled below, and for text or URL when its key is missing.
		String result = null;
		
		if (type == QrType.QR_TEXT) {
			if (content.get("text") != null)
				result = (String)content.get("text");
		} else if (type == QrType.QR_CONTACT) {
			result = formatVCard(content);
		} else if (type == QrType.QR_URL) {
			if (content.get("url") != null) {
				String url = (String)content.get("url");
				// Example: "example.com" becomes "URL:example.com", while "URL:x" is kept as it
				// is.
				if (!url.startsWith("URL:"))
					url = String.format("URL:%s", url);
				result = url;
			}
		
		} else if (type == QrType.QR_EMAIL) {
			// Each present field adds its tag and a semicolon, so to "a@b" and body "hi" give
			// "MATMSG:TO:a@b;BODY:hi;". The "subtitle" key fills SUB.
			result = "MATMSG:";
			if (content.get("to") != null)
				result = String.format("%sTO:%s;", result, content.get("to"));
			if (content.get("subtitle") != null)
				result = String.format("%sSUB:%s;", result, content.get("subtitle"));
			if (content.get("body") != null)
				result = String.format("%sBODY:%s;", result, content.get("body"));
		
		} else if (type == QrType.QR_MESSAGE) {
			// Phone "123" and body "hi" give "SMSTO:123:hi". With only a body the result is
			// "SMSTO:hi", the same shape as a phone alone.
			result = "SMSTO";
			if (content.get("phone") != null)
				result = String.format("%s:%s", result, content.get("phone"));
			if (content.get("body") != null)
				result = String.format("%s:%s", result, content.get("body"));
		
		} else if (type == QrType.QR_EMAILADDRESS) {
			// Unlike text and URL, email address and phone keep their prefix when the value is
			// missing, e.g. "TEL:".
			result = "MAILTO:";
			if (content.get("mailTo") != null)
				result = String.format("%s%s", result, content.get("mailTo"));
		
		} else if (type == QrType.QR_PHONENUMBER) {
			result = "TEL:";
			if (content.get("tel") != null)
				result = String.format("%s%s", result, content.get("tel"));
			
		}
		
		return result;
	}
	
	
	public static String formatVCard(HashMap content) {
		// content must hold a "name" map, or the get on it throws NullPointerException; a missing
		// displayName is formatted as "null".
		String result = String.format("%sN;:%s\n", "BEGIN:VCARD\n", (((HashMap)content.get("name")).get("displayName") != null) ? (String)((HashMap)content.get("name")).get("displayName") : null);
		
		// phone, email and url each map a type key to a list of values, with one line per value
		// and the key upper-cased. For example, {"work":["555"]} gives "TEL;TYPE=WORK:555". Lines
		// follow HashMap key order.
		HashMap phone = (HashMap)content.get("phone");
		if (phone != null) {
			Iterator it1 = phone.keySet().iterator();
			while (it1.hasNext()) {
				String key = (String)it1.next();
				ArrayList phoneList = (ArrayList)phone.get(key);
				for (int i = 0; i < phoneList.size(); i++)
					result = String.format("%sTEL;TYPE=%s:%s\n", result, key.toUpperCase(), phoneList.get(i));	
			}
		}
		
		HashMap email = (HashMap)content.get("email");
		if (email != null) {
			Iterator it2 = email.keySet().iterator();
			while (it2.hasNext()) {
				String key = (String)it2.next();
				ArrayList emailList = (ArrayList)email.get(key);
				for (int i = 0; i < emailList.size(); i++)
					result = String.format("%sEMAIL;TYPE=%s:%s\n", result, key.toUpperCase(), emailList.get(i));
			}
		}
		
		HashMap url = (HashMap)content.get("url");
		if (url != null) {
			Iterator it3 = url.keySet().iterator();
			while (it3.hasNext()) {
				String key = (String)it3.next();
				ArrayList urlList = (ArrayList)url.get(key);
				for (int i = 0; i < urlList.size(); i++)
					result = String.format("%sURL;TYPE=%s:%s\n", result, key.toUpperCase(), urlList.get(i));
			}
		}
		
		if (content.get("org") != null)
			result = String.format("%sORG:%s\n", result, (String)content.get("org"));
		if (content.get("title") != null)
			result = String.format("%sTITLE:%s\n", result, (String)content.get("title"));
		
		// No newline follows END:VCARD, so displayName "Ann" alone gives
		// "BEGIN:VCARD\nN;:Ann\nEND:VCARD".
		result = String.format("%sEND:VCARD", result);
		
		return result;
	}

}
