/*
 * Two image parser methods, one direct and one hash based.
 */
package com.dranoria.commons.enums;

public enum ImageParserMethod {
    SearchEngineGoogleImageParserMethodDirect,
    SearchEngineGoogleImageParserMethodHash
}
