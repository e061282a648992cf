/*
 * Five barcode parser kinds; ordinals follow declaration order from zero.
 */
package com.dranoria.commons.enums;

public enum BarcodeParserType {
    HSBarcodeOnlineParser,
    HSBarcodeLocalParser,
    HSBacodeGoogleLocalParser,
    HSBarcodeReviewParser,
    HSBarcodeImageParser
}
