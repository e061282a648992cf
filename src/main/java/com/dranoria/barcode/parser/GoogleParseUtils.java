/*
 * Static helpers for scraping result pages. They pull a number out of price text, walk a path of
 * steps described in remote config through an HtmlCleaner node tree, look up a currency code by
 * region, and build a map from image ID to inline image data out of a page's script text. The
 * patterns and keys for the image map come from the ImageParser section of GoogleWebsiteConfig.
 */
package com.dranoria.barcode.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlcleaner.TagNode;

import com.tormerio.remote.RemoteConfig;
import com.tormerio.util.Logger;
import com.dranoria.commons.util.ScannerUtils;

public class GoogleParseUtils {
	/**
	 * A decimal number is preferred, then a whole number. "$12.50" gives 12.5, "$12" gives 12.0,
	 * and null, empty or digit-free text gives 0. "1,299.99" would give 299.99, which is why
	 * callers strip commas first.
	 */
	static public float parsePrice(String priceString) {
		float price = 0.0f;
		if (priceString == null || priceString.length() == 0)
			return price;

		// dig out price number
		Pattern p = Pattern.compile("[0-9]+[.][0-9]+", Pattern.CASE_INSENSITIVE);
		Matcher matcher = p.matcher(priceString);

		if (matcher.find()) {
			price = Float.valueOf(priceString.substring(matcher.start(), matcher.end()));
		}
		else {
			p = Pattern.compile("[0-9]+", Pattern.CASE_INSENSITIVE);
			matcher = p.matcher(priceString);

			if (matcher.find()) {
				price = Float.valueOf(priceString.substring(matcher.start(), matcher.end()));
			}
		}

		return price;
	}

	/**
	 * Each step is a map whose "type" says what to do. NodeWithAttribute and NodeWithTag search
	 * recursively below the current node, and Leaf reads from the node reached so far. A step
	 * missing its required key returns null. A node that cannot be found ends the walk with the
	 * text read so far, which is "" if no Leaf has run yet, and an empty path also returns "".
	 */
	static public String extractByPath(TagNode node, ArrayList curPath) {

		String str = "";

		for (int j = 0; j < curPath.size(); j++) {

			String type = (String) ((Map) curPath.get(j)).get("type");

			if (type.equals("NodeWithAttribute")) {
				if (((Map) curPath.get(j)).get("attributeName") == null || ((Map) curPath.get(j)).get("attributeContent") == null) {
					return null;
				}
				else {
					node = node.findElementByAttValue((String) ((Map) curPath.get(j)).get("attributeName"), (String) ((Map) curPath.get(j)).get("attributeContent"), true, false);
				}
			}
			else if (type.equals("NodeWithTag")) {
				if (((Map) curPath.get(j)).get("tagName") == null) {
					return null;
				}
				else {
					node = node.findElementByName((String) ((Map) curPath.get(j)).get("tagName"), true);
				}
			}
			if (node == null) {
				break;
			}

			if (type.equals("Leaf")) {

				String contentType = (String) ((Map) curPath.get(j)).get("contentType");
				// "contents" and "allContents" both read the same node text.
				if (contentType.equals("contents")) {
					str = node.getText().toString();
				}
				else if (contentType.equals("allContents")) {
					str = node.getText().toString();
				}
				else if (contentType.equals("attribute")) {
					if (((Map) curPath.get(j)).get("attributeName") == null) {
						return null;
					}
					else {
						str = node.getAttributeByName((String) ((Map) curPath.get(j)).get("attributeName"));
					}
				}
			}

		}
		return str;
	}

	/**
	 * A region is looked up in upper case, so "us" and "US" give the same code. An empty code
	 * falls back to "USD".
	 */
	static public String currencyFor(String region) {
		String currencyCode = (String) (ScannerUtils.currencyCodes.get(region.toUpperCase()));
		if (currencyCode.length() == 0) {
			currencyCode = "USD";
		}
		return currencyCode;
	}

	static public Map parseImageMap(String html) {
		Map map = new HashMap<String, String>();

		Map configMap = (Map) (RemoteConfig.getInstance().getConfigData().get("Data"));
		Map applicationMap = (Map) configMap.get("Application");
		Map googleMap = (Map) applicationMap.get("GoogleWebsiteConfig");
		Map parserMap = (Map) googleMap.get("ImageParser");

		// split html
		String functionSeperator = (String) parserMap.get("FunctionSeperator");
		Logger.logDebug("OUTPUT", "functionSeperator:" + functionSeperator);
		// The separator is quoted so it is matched literally rather than as a regex.
		String[] functions = html.split(Pattern.quote(functionSeperator));

		for (int i = 0; i < functions.length; i++) {
			// split drops the separator, so it is put back in front of every piece, including the
			// first, before the function pattern is applied.
			functions[i] = functionSeperator + functions[i];

			// function body
			String functionRegularExpression = (String) parserMap.get("FunctionRegularExpression");
			Pattern p = Pattern.compile(functionRegularExpression, Pattern.CASE_INSENSITIVE);
			Matcher matcher = p.matcher(functions[i]);

			if (matcher.find()) {

				String curFunction = functions[i].substring(matcher.start(), matcher.end());

				// image src
				String imageSrcRegularExpression = (String) parserMap.get("ImageSrcRegularExpression");
				p = Pattern.compile(imageSrcRegularExpression, Pattern.CASE_INSENSITIVE);
				matcher = p.matcher(curFunction);

				String src;
				if (matcher.find()) {
					src = curFunction.substring(matcher.start(), matcher.end());
					src = src.replace((String) parserMap.get("ImageSrcKey"), "");
					src = src.replace((String) parserMap.get("ImageSrcTail"), "");
					if (src.startsWith((String) parserMap.get("ImageTypePrefix")))
						src = src.replace((String) parserMap.get("ImageTypePrefix"), "");
				}
				else {
					// A piece with no image source adds nothing to the map, even if it names IDs.
					continue;
				}

				// image id
				p = Pattern.compile((String) parserMap.get("ImageIDRegularExpression"), Pattern.CASE_INSENSITIVE);
				matcher = p.matcher(curFunction);

				if (matcher.find()) {
					String curImageID = curFunction.substring(matcher.start(), matcher.end());
					curImageID = curImageID.replace((String) parserMap.get("ImageIDKey"), "");
					curImageID = curImageID.replace((String) parserMap.get("ImageIDTail"), "");
					// One function can serve several images: an ID text of 'a','b' maps both "a"
					// and "b" to the same source.
					String[] ids = curImageID.split(",");

					for (String id : ids) {
						id = id.replace("'", "");
						map.put(id, src);
					}

				}
			}
		}

		return map;
	}
}
