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
        ParsedResult mail = parse("mailto:jo@example.com?subject=Hi&body=See you&cc=al@example.com");
        assertEquals(QrType.QR_EMAIL, mail.barcodeType);
        assertEquals("jo@example.com", mail.emailTo);
        assertEquals("Hi", mail.emailSubject);
        assertEquals("See you", mail.emailBody);
        assertEquals("al@example.com", mail.emailCc);

        ParsedResult bare = parse("MAILTO:jo@example.com");
        assertEquals(QrType.QR_EMAILADDRESS, bare.barcodeType);
        assertEquals("jo@example.com", bare.email);
    }
}
