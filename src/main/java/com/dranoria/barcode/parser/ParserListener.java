/*
 * Callback told when a website parse finishes or fails, with the request ID.
 */
package com.dranoria.barcode.parser;

public interface ParserListener {

	public void onParsed(GoogleWebsiteParser parser, int requestId);

	public void onParseFailed(GoogleWebsiteParser parser, int requestId);
}
