/*
 * The order of the constants matters, because SearchManager compares the TitleSearchEngine config
 * value with ordinal, so 2 selects HSTitleSearchParserPriceGrabber.
 */
package com.dranoria.search;

public enum SearchEngine{
    HSTitleSearchParserGoogle,
    HSTitleSearchParserAmazon,
    HSTitleSearchParserPriceGrabber
}
