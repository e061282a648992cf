/*
 * Three mode values that setScanMode maps to flags and masks.
 */
package com.dranoria.ui.scan;

public enum ScanMode {
    ONLY_BARCODE,
    ONLY_QRCODE,
    BOTH_CODE;
}
