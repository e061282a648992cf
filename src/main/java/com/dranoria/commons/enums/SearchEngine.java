/*
 * Three search engine choices; ordinals follow declaration order from zero.
 */
package com.dranoria.commons.enums;

public enum SearchEngine {
    SearchEngineGoogleAPI,
    SearchEngineUPC,
    SearchEngineGoogleWebsite,
}
