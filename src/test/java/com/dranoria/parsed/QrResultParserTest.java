/*
 * Feeds raw QR texts to QrResultParser and checks the type and fields left on its result field.
 * parse() makes a new parser for each input, so no field carries over between cases.
 */
package com.dranoria.parsed;

import static org.junit.Assert.assertEquals;

import com.dranoria.commons.qrcode.QrType;
import org.junit.Test;

public class QrResultParserTest {

    private static ParsedResult parse(String raw) {
        QrResultParser parser = new QrResultParser();
        parser.parse(raw);
        return parser.result;
    }

    @Test
    public void mailtoOptionsAreReadInAnyCase() {
        // Options after "?" fill the subject, body and cc, and with them the type is a full email.
        ParsedResult mail = parse("mailto:jo@example.com?subject=Hi&body=See you&cc=al@example.com");
        assertEquals(QrType.QR_EMAIL, mail.barcodeType);
        assertEquals("jo@example.com", mail.emailTo);
        assertEquals("Hi", mail.emailSubject);
        assertEquals("See you", mail.emailBody);
        assertEquals("al@example.com", mail.emailCc);

        // The upper-case scheme is recognised too, and with no options the type is a bare address.
        ParsedResult bare = parse("MAILTO:jo@example.com");
        assertEquals(QrType.QR_EMAILADDRESS, bare.barcodeType);
        assertEquals("jo@example.com", bare.email);

        // A MATMSG holding only a recipient also counts as a bare address.
        ParsedResult toOnly = parse("MATMSG:TO:jo@example.com;;");
        assertEquals(QrType.QR_EMAILADDRESS, toOnly.barcodeType);
        assertEquals("jo@example.com", toOnly.email);
    }

    /** The creator writes "ORG:" for a contact without a company; empty fields read as unset. */
    @Test
    public void emptyContactFieldsAreSkipped() {
        // An empty TEL value adds no phone, while the empty ORG leaves company as an empty string.
        ParsedResult card = parse("BEGIN:VCARD\nN;:Jo Ray\nTEL;TYPE=CELL:\nTEL;TYPE=WORK:5550100\nORG:\nTITLE:\nEND:VCARD");
        assertEquals(QrType.QR_CONTACT, card.barcodeType);
        assertEquals("Jo Ray", card.name);
        assertEquals(0, card.mainPhones.size());
        assertEquals("5550100", card.workPhones.get(0));
        assertEquals("", card.company);

        // MECARD fields are split on semicolons, and its empty TEL likewise adds no phone.
        ParsedResult me = parse("MECARD:N:Jo;TEL:;EMAIL:jo@example.com;;");
        assertEquals("Jo", me.name);
        assertEquals(0, me.mainPhones.size());
        assertEquals("jo@example.com", me.emails.get(0));
    }

    /** vCard and iCalendar lines end in CRLF by their standards. */
    @Test
    public void crlfLineEndsStayOutOfTheValues() {
        ParsedResult card = parse("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Jo\r\nEMAIL:jo@example.com\r\nEND:VCARD\r\n");
        // If the CR stayed in the value, the email would end in it and this equality would fail.
        assertEquals("jo@example.com", card.emails.get(0));

        ParsedResult event = parse("BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nSUMMARY:Fair\r\nLOCATION:Oslo\r\nEND:VEVENT\r\nEND:VCALENDAR");
        assertEquals("Fair", event.eventSummary);
        assertEquals("Oslo", event.eventLocation);
    }
}
