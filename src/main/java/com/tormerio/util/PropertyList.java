/*
 * Converts between XML property lists and nested Java collections: key, string and data become
 * String, integer becomes Integer, real becomes Float, true and false become Boolean, date becomes
 * a UTC Date, dict becomes a HashMap and array an ArrayList. Loading opens a saved file or a
 * bundled asset, decrypting encrypted copies through CipherCodec, builds a DOM and converts the
 * first top-level dict recursively with parseNode and parseNextValue. Saving runs the same mapping
 * backwards: toPlistXml feeds the map through writeEntries and the per-type writers, and savePlist
 * stores the text either plain or encrypted.
 */
package com.tormerio.util;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class PropertyList {

	/**
	 * Scans forward from nextIndex past whitespace-only text nodes and parses the first other
	 * node. With localizableCheck true it keeps going while nodes parse to null, such as comments
	 * or empty strings; with false it stops after one node even if that node gave null. The
	 * returned index sits just past the last node read. For children [ws, key a, ws, string b], a
	 * call from 0 with true returns "a" and 2, and a call from 2 with false returns "b" and 4.
	 */
	private static ParseResult parseNextValue(NodeList nodeList, int nextIndex, boolean localizableCheck) {
		Object value = null;
		ParseResult pResult = new ParseResult();
		while (null == value && nextIndex < nodeList.getLength()) {
			Node node = nodeList.item(nextIndex++);
			if (isBlankNode(node)) {
				continue;
			}
			value = PropertyList.parseNode(node);
			Logger.logDebug(String.valueOf(value));

			if (!localizableCheck) {
				break;
			}
		}

		pResult.value = value;
		pResult.nextIndex = nextIndex;
		return pResult;
	}

	/**
	 * Returns null if serializing throws. The per-type writers catch their own IO and state
	 * errors, so what usually lands here is a RuntimeException. One example is the
	 * ClassCastException raised when a value such as a Long or Double is not a handled type and
	 * reaches the String cast.
	 */
	private static String toPlistXml(Map mRoot) {
		String result = null;
		final XmlSerializer serializer = Xml.newSerializer();
		final StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);

			serializer.startDocument("UTF-8", true);
			serializer.docdecl(" plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" " + "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\""); // $NON-LOCALIZABLE$
			serializer.startTag("", "plist"); // $NON-LOCALIZABLE$
			serializer.attribute("", "version", "1.0"); // $NON-LOCALIZABLE$ $NON-LOCALIZABLE$
			serializer.startTag("", "dict"); // $NON-LOCALIZABLE$
			// Root entries go straight into the outer dict, so they get key tags but no extra dict
			// wrapper.
			writeEntries(serializer, mRoot);
			serializer.endTag("", "dict"); // $NON-LOCALIZABLE$
			serializer.endTag("", "plist"); // $NON-LOCALIZABLE$
			serializer.endDocument();
			serializer.flush();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return result;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			return result;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return result;
		}

		result = writer.toString();
		return result;
	}

	/**
	 * Returns the first dict element directly under the root. It returns null for a null stream,
	 * for a parse error, or for a root with no dict, such as one that holds only an array. Only
	 * parser and IO exceptions are caught, so number text that fails to convert throws
	 * NumberFormatException out of this method.
	 */
	public static Map parsePlist(InputStream is) {
		Map result = null;
		if (null == is) {
			return result;
		}

		try {
			javax.xml.parsers.DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// The plist DTD named in the DOCTYPE is never fetched (Android's parser doesn't either).
			builder.setEntityResolver(new org.xml.sax.EntityResolver() {
				public org.xml.sax.InputSource resolveEntity(String publicId, String systemId) {
					return new org.xml.sax.InputSource(new java.io.StringReader(""));
				}
			});
			Node doc = builder.parse(is).getDocumentElement();
			NodeList nodeList = doc.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				if ("dict".equalsIgnoreCase(node.getNodeName())) { // $NON-LOCALIZABLE$
					result = (Map) parseNode(node);
					break;
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * Prefers the encrypted saved copy and otherwise opens the plain saved path. Unlike
	 * loadConfig, there is no fallback when decryption gives null; parsePlist then returns null.
	 */
	public static Map loadSavedConfig(String filePath) {
		InputStream is = null;
		Map r = null;
		if (FileUtils.paFileExists(AppUtils.appContext, filePath)) {
			is = FileUtils.openFile(FileUtils.getPaFilePath(AppUtils.appContext, filePath));
			is = CipherCodec.decryptAndInflate(is);
		} else {
			is = FileUtils.openFile(FileUtils.getFilePath(AppUtils.appContext, filePath));
		}

		r = parsePlist(is);
		return r;
	}

	private static void writeBoolean(XmlSerializer out, String key, Boolean b) {
		try {
			if (null != key) {
				out.startTag("", "key"); // $NON-LOCALIZABLE$
				out.text(key);
				out.endTag("", "key"); // $NON-LOCALIZABLE$
			}
			// The element name is the value itself, giving an empty true or false element that
			// parseNode reads back from the name. Array items pass a null key, so every writer
			// skips the key tag in that case.
			out.startTag("", String.valueOf(b)); // $NON-LOCALIZABLE$
			out.endTag("", String.valueOf(b)); // $NON-LOCALIZABLE$
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void writeReal(XmlSerializer out, String key, Float f) {
		try {
			if (null != key) {
				out.startTag("", "key"); // $NON-LOCALIZABLE$
				out.text(key);
				out.endTag("", "key"); // $NON-LOCALIZABLE$
			}
			out.startTag("", "real"); // $NON-LOCALIZABLE$
			// Float text such as 1.5 or 1.0E10 is what Float.valueOf accepts again on reading.
			out.text(String.valueOf(f));
			out.endTag("", "real"); // $NON-LOCALIZABLE$
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void writeInteger(XmlSerializer out, String key, Integer i) {
		try {
			if (null != key) {
				out.startTag("", "key"); // $NON-LOCALIZABLE$
				out.text(key);
				out.endTag("", "key"); // $NON-LOCALIZABLE$
			}
			out.startTag("", "integer"); // $NON-LOCALIZABLE$
			out.text(String.valueOf(i));
			out.endTag("", "integer"); // $NON-LOCALIZABLE$
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void writeString(XmlSerializer out, String key, String str) {
		try {
			if (null != key) {
				out.startTag("", "key"); // $NON-LOCALIZABLE$
				out.text(key);
				out.endTag("", "key"); // $NON-LOCALIZABLE$
			}
			out.startTag("", "string"); // $NON-LOCALIZABLE$
			// A null string writes an empty string element, which parseNode reads back as null,
			// not as an empty string.
			if (null != str) {
				out.text(str);
			}
			out.endTag("", "string"); // $NON-LOCALIZABLE$
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void writeArray(XmlSerializer out, String key, ArrayList list) {
		try {
			if (null != key) {
				out.startTag("", "key"); // $NON-LOCALIZABLE$
				out.text(key);
				out.endTag("", "key"); // $NON-LOCALIZABLE$
			}
			out.startTag("", "array"); // $NON-LOCALIZABLE$
			// Items keep their order. The same type dispatch appears in writeDict and writeEntries
			// and must match parseNode, so adding a type means changing all four. The instanceof
			// checks accept subclasses, so a LinkedHashMap is written as a dict, but a TreeMap
			// falls to the String cast and throws.
			for (int i = 0, len = list.size(); i < len; i++) {
				Object obj = list.get(i);
				if (obj instanceof Boolean) {
					writeBoolean(out, null, (Boolean) obj);
				} else if (obj instanceof Float) {
					writeReal(out, null, (Float) obj);
				} else if (obj instanceof Integer) {
					writeInteger(out, null, (Integer) obj);
				} else if (obj instanceof Date) {
					writeDate(out, null, (Date) obj);
				} else if (obj instanceof HashMap) {
					writeDict(out, null, (HashMap) obj);
				} else if (obj instanceof ArrayList) {
					writeArray(out, null, (ArrayList) obj);
				} else {
					writeString(out, null, (String) obj);
				}
			}
			out.endTag("", "array"); // $NON-LOCALIZABLE$
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void writeDate(XmlSerializer out, String key, Date date) {
		try {
			if (null != key) {
				out.startTag("", "key"); // $NON-LOCALIZABLE$
				out.text(key);
				out.endTag("", "key"); // $NON-LOCALIZABLE$
			}
			out.startTag("", "date"); // $NON-LOCALIZABLE$
			// Writes whole seconds in UTC with a literal Z, for example epoch 0 as
			// 1970-01-01T00:00:00Z. parseNode uses the same pattern and zone, so dates round-trip
			// but lose their milliseconds.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // $NON-LOCALIZABLE$
			sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // $NON-LOCALIZABLE$
			out.text(sdf.format(date));
			out.endTag("", "date"); // $NON-LOCALIZABLE$
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void writeDict(XmlSerializer out, String key, HashMap mHashMap) {
		try {
			if (null != key) {
				out.startTag("", "key"); // $NON-LOCALIZABLE$
				out.text(key);
				out.endTag("", "key"); // $NON-LOCALIZABLE$
			}
			out.startTag("", "dict"); // $NON-LOCALIZABLE$
			// Entries come out in the map's iteration order, which for a plain HashMap is not
			// insertion order. A key that is not a String throws ClassCastException when it is
			// assigned to mapKey.
			for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) mHashMap.entrySet()) {
				String mapKey = entry.getKey();
				Object value = entry.getValue();
				if (value instanceof Boolean) {
					writeBoolean(out, mapKey, (Boolean) value);
				} else if (value instanceof Float) {
					writeReal(out, mapKey, (Float) value);
				} else if (value instanceof Integer) {
					writeInteger(out, mapKey, (Integer) value);
				} else if (value instanceof Date) {
					writeDate(out, mapKey, (Date) value);
				} else if (value instanceof HashMap) {
					writeDict(out, mapKey, (HashMap) value);
				} else if (value instanceof ArrayList) {
					writeArray(out, mapKey, (ArrayList) value);
				} else {
					writeString(out, mapKey, (String) value);
				}
			}
			out.endTag("", "dict"); // $NON-LOCALIZABLE$
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void writeEntries(XmlSerializer out, Map mRoot) {
		for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) mRoot.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value instanceof Boolean) {
				writeBoolean(out, key, (Boolean) value);
			} else if (value instanceof Float) {
				writeReal(out, key, (Float) value);
			} else if (value instanceof Integer) {
				writeInteger(out, key, (Integer) value);
			} else if (value instanceof Date) {
				writeDate(out, key, (Date) value);
			} else if (value instanceof HashMap) {
				writeDict(out, key, (HashMap) value);
			} else if (value instanceof ArrayList) {
				writeArray(out, key, (ArrayList) value);
			} else {
				writeString(out, key, (String) value);
			}
		}
	}

	public static boolean savePlist(Map mRoot, String fileName) {
		boolean isWritten = false;
		if (null != mRoot && !TextUtils.isEmpty(fileName)) {
			// Names that FileUtils reports as not plist files are saved encrypted in the directory
			// from FileUtils.getPaDir. Other names are saved as UTF-8 XML in the app files
			// directory.
			boolean isForSavePa = FileUtils.isNotPlistFile(fileName);
			String dirPath = isForSavePa ? FileUtils.getPaDir(AppUtils.appContext) : (AppUtils.appContext.getFilesDir() + "/"); // $NON-LOCALIZABLE$
			try {
				// Opening the file empties it, so a map that can't be written leaves it untouched.
				String str = toPlistXml(mRoot);
				if (TextUtils.isEmpty(str)) {
					return isWritten;
				}
				FileOutputStream outputStream = new FileOutputStream(new File(dirPath, fileName));
				if (isForSavePa) {
					outputStream.write(CipherCodec.compressAndEncrypt(str));
				} else if (!TextUtils.isEmpty(str)) {
					outputStream.write(str.getBytes("UTF-8")); // $NON-LOCALIZABLE$
				}
				outputStream.flush();
				outputStream.close();
				// Set only after the stream closes without error; any exception, including one
				// from opening the file, leaves the result false.
				isWritten = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return isWritten;
	}

	/**
	 * Treats null, and text nodes whose value is empty after trimming, as blank. Comments and
	 * elements are not blank, so they reach parseNode, where any unhandled name yields null.
	 */
	private static boolean isBlankNode(Node node) {
		boolean isB = true;
		if (null != node) {
			final short nodeType = node.getNodeType();
			final String nodeName = node.getNodeName();
			final String nodeValue = node.getNodeValue();
			Logger.logDebug(nodeName + ", value = " + nodeValue + ", type = " + nodeType);
			String value = null;
			if (!TextUtils.isEmpty(nodeValue)) {
				value = nodeValue.trim();
				if (value.equalsIgnoreCase("\n")) { // $NON-LOCALIZABLE$
					value = null;
				}
			}

			isB = Node.TEXT_NODE == nodeType && "#text".equalsIgnoreCase(nodeName) && TextUtils.isEmpty(value); // $NON-LOCALIZABLE$
		}
		return isB;
	}

	private static String getNodeText(Node node) {
		String v = null;
		if (node.getChildNodes().getLength() != 0) {
			// Merges adjacent text nodes so that the first child holds the whole text. The value
			// is not trimmed, so an integer written as " 5 " fails in Integer.valueOf. An element
			// with no children returns null.
			node.normalize();
			v = node.getChildNodes().item(0).getNodeValue();
		}
		return v;
	}

	/**
	 * Always reads the bundled asset, never a saved copy, and decrypts it when FileUtils reports
	 * the name as not a plist file.
	 */
	public static Map loadAssetConfig(String fileName) {
		boolean isPA = FileUtils.isNotPlistFile(fileName);
		InputStream is = FileUtils.openAsset(AppUtils.appContext, fileName);
		if (isPA) {
			is = CipherCodec.decryptAndInflate(is);
		}

		return parsePlist(is);

	}

	private static Object parseNode(Node node) {
		Object value = null;

		final String nodeName = node.getNodeName();
		// Element names match case-insensitively; any name not listed here, such as that of a
		// comment node, returns null.
		if ("key".equalsIgnoreCase(nodeName) || "string".equalsIgnoreCase(nodeName) || "data".equalsIgnoreCase(nodeName)) { // $NON-LOCALIZABLE$ $NON-LOCALIZABLE$ $NON-LOCALIZABLE$
			value = getNodeText(node);
		} else if ("integer".equalsIgnoreCase(nodeName)) { // $NON-LOCALIZABLE$
			String v = getNodeText(node);
			if (!TextUtils.isEmpty(v)) {
				value = Integer.valueOf(v);
			}
		} else if ("real".equalsIgnoreCase(nodeName)) { // $NON-LOCALIZABLE$
			String v = getNodeText(node);
			if (!TextUtils.isEmpty(v)) {
				value = Float.valueOf(v);
			}
		} else if ("false".equalsIgnoreCase(nodeName) || "true".equalsIgnoreCase(nodeName)) { // $NON-LOCALIZABLE$ $NON-LOCALIZABLE$
			value = Boolean.valueOf(nodeName);
		} else if ("date".equalsIgnoreCase(nodeName)) { // $NON-LOCALIZABLE$
			String v = getNodeText(node);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // $NON-LOCALIZABLE$
			sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // $NON-LOCALIZABLE$
			try {
				value = sdf.parse(v);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else if ("dict".equalsIgnoreCase(nodeName)) { // $NON-LOCALIZABLE$
			Map md = new HashMap<String, Object>();
			NodeList lstNodeList = node.getChildNodes();
			// Each pass consumes one key and then one value. The value lookup passes false, so an
			// element that parses to null, like an empty string, still takes its slot instead of
			// the following key being read as the value. A repeated key overwrites the earlier
			// entry.
			for (int j = 0; j < lstNodeList.getLength();) {
				// parse key
				ParseResult keyResult = parseNextValue(lstNodeList, j, true);
				j = keyResult.nextIndex;
				// parse value
				ParseResult valueResult = parseNextValue(lstNodeList, j, false);
				j = valueResult.nextIndex;
				if (keyResult.value != null) {
					md.put((String) keyResult.value, valueResult.value);
				} else {
					Logger.logError("some key of dict \"" + nodeName + "\" is null !!");
				}

			}
			value = md;
		} else if ("array".equalsIgnoreCase(nodeName)) { // $NON-LOCALIZABLE$
			value = new ArrayList<Object>();
			ArrayList ma = (ArrayList) value;
			NodeList lstNodeList = node.getChildNodes();
			// Items that parse to null are dropped, because the lookup passes true and moves on to
			// the next node; a list written as [null, "a"] reads back as ["a"].
			for (int j = 0; j < lstNodeList.getLength();) {
				ParseResult pResult = parseNextValue(lstNodeList, j, true);
				j = pResult.nextIndex;

				if (null != pResult.value) {
					ma.add(pResult.value);
				}
			}

		}
		return value;
	}

	/**
	 * Tries the encrypted saved copy first, then the plain saved file, then the bundled asset,
	 * decrypting the asset when FileUtils reports the name as not a plist file. A saved copy that
	 * fails to decrypt gives a null stream and so falls through to the next source. An empty name
	 * returns null without opening any file.
	 */
	public static Map loadConfig(String fileName) {
		InputStream is = null;
		Map mp = null;

		if (!TextUtils.isEmpty(fileName)) {
			if (FileUtils.paFileExists(AppUtils.appContext, fileName)) {
				is = FileUtils.openFile(FileUtils.getPaFilePath(AppUtils.appContext, fileName));
				is = CipherCodec.decryptAndInflate(is);
			}

			if (null == is && FileUtils.fileExists(AppUtils.appContext, fileName)) {
				is = FileUtils.openFile(FileUtils.getFilePath(AppUtils.appContext, fileName));
			}

			if (null == is) {
				Logger.logWarn("No saved config, get it from asset."); // $NON-LOCALIZABLE$
				is = FileUtils.openAsset(AppUtils.appContext, fileName);
				if (FileUtils.isNotPlistFile(fileName)) {
					is = CipherCodec.decryptAndInflate(is);
				}
			}
			mp = parsePlist(is);
		}

		return mp;
	}
}
