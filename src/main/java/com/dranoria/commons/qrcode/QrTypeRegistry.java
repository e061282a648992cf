/*
 * Fills a shared static list with seven QrType values when the class loads and builds its static
 * instance.
 */
package com.dranoria.commons.qrcode;

import java.util.ArrayList;

public class QrTypeRegistry {

    public static ArrayList types = new ArrayList();

    private static QrTypeRegistry instance = new QrTypeRegistry();

    /**
     * constructor
     */
    public QrTypeRegistry() {
        // Each further construction appends all seven again to the shared list.
        types.add(QrType.QR_TEXT);
        types.add(QrType.QR_CONTACT);
        types.add(QrType.QR_URL);
        types.add(QrType.QR_PHONENUMBER);
        types.add(QrType.QR_EMAILADDRESS);
        types.add(QrType.QR_EMAIL);
        types.add(QrType.QR_MESSAGE);
    }

}
