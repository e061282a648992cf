/*
 * Ten QR content kinds; declaration order sets each ordinal.
 */
package com.dranoria.commons.qrcode;

public enum QrType {
	QR_TEXT,
	QR_CONTACT, QR_URL, QR_PHONENUMBER, QR_EMAIL,QR_EMAILADDRESS,QR_MESSAGE,QR_EVENT, QR_LOCATION,QR_VCALENDAR
}
