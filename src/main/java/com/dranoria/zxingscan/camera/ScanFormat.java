/*
 * Three choices of decode formats, with no data of their own.
 */
package com.dranoria.zxingscan.camera;

/**
 * The formats the live scan decodes: 1D and QR codes, QR codes only, or 1D codes only.
 */
public enum ScanFormat {
    BOTH,
    QRCODE,
    BARCODE
}
