/*
 * Runs one page parse off the calling thread by calling parseResults with its body.
 */
package com.dranoria.barcode.parser;

class ParseTask implements Runnable {

	final GoogleWebsiteParser parser;
	String html;

	public ParseTask(GoogleWebsiteParser parser, String html) {

		this.parser = parser;
		this.html = html;
	}

	@Override
	public void run() {

		parser.parseResults(html);

	}
}
