/*
 * Writes a scanned contact to a file as a vCard. Text already containing BEGIN:VCARD is written as
 * it is. Other text is parsed by QrResultParser and rebuilt as vCard 3.0 lines with CRLF endings,
 * one line for each non-empty field or list entry.
 */
package com.dranoria.commons.util;

import com.dranoria.parsed.ParsedResult;
import com.dranoria.parsed.QrResultParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * Writes a scanned contact to a .vcard file (for mailing it): a vCard as it is, a MECARD turned
 * into a vCard 3.0.
 */
public class VCardWriter {

	/**
	 * Parent folders are created first, and the file is written in UTF-8. The method returns null
	 * if writing fails.
	 */
	public static File writeToFile(String path, String contact) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		String text = contact.indexOf("BEGIN:VCARD") >= 0 ? contact : toVCard(contact);
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			out.write(text);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return file;
	}

	static String toVCard(String meCard) {
		QrResultParser parser = new QrResultParser();
		parser.parse(meCard);
		ParsedResult r = parser.result;
		StringBuilder sb = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
		// Commas in the parsed name become semicolons, the separator between N components; for
		// example, "Doe,John" is written as "N:Doe;John".
		line(sb, "N:", r.name.replace(",", ";"));
		line(sb, "ORG:", r.company);
		line(sb, "TITLE:", r.title);
		lines(sb, "TEL:", r.mainPhones);
		lines(sb, "TEL;TYPE=HOME:", r.homePhones);
		lines(sb, "TEL;TYPE=WORK:", r.workPhones);
		lines(sb, "EMAIL:", r.emails);
		lines(sb, "EMAIL;TYPE=HOME:", r.homeEmails);
		lines(sb, "EMAIL;TYPE=WORK:", r.workEmails);
		lines(sb, "URL:", r.urls);
		lines(sb, "ADR:", r.addresses);
		lines(sb, "ADR;TYPE=HOME:", r.homeAddresses);
		lines(sb, "ADR;TYPE=WORK:", r.workAddresses);
		line(sb, "BDAY:", r.birthday);
		line(sb, "NOTE:", r.notes);
		return sb.append("END:VCARD\r\n").toString();
	}

	/**
	 * Each list entry gets its own line with the same prefix, so two work phones produce two
	 * TEL;TYPE=WORK lines.
	 */
	private static void lines(StringBuilder sb, String prefix, List values) {
		for (int i = 0; i < values.size(); i++) {
			line(sb, prefix, (String) values.get(i));
		}
	}

	/**
	 * Null or empty values produce no line at all.
	 */
	private static void line(StringBuilder sb, String prefix, String value) {
		if (value != null && value.length() > 0) {
			// Backslashes and commas are escaped as vCard text needs; an address's lines become
			// its ADR parts (the parser joins those with newlines), other newlines are escaped.
			value = value.replace("\\", "\\\\").replace(",", "\\,");
			sb.append(prefix).append(value.replace("\n", prefix.startsWith("ADR") ? ";" : "\\n")).append("\r\n");
		}
	}
}
