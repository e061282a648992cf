/*
 * Three parser lifecycle states: unknown, then running, then finished.
 */
package com.dranoria.commons.enums;

public enum BarcodeParserState {
    HSBarcodeParserUnknown,
    HSBarcodeParserRunning,
    HSBarcodeParserFinish
}
