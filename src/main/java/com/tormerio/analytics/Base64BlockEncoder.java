/*
 * The flags are decoded once in the constructor. process encodes the input in slices of at most 57
 * bytes with java.util.Base64, writes each slice's text into output, and adds a line end after it
 * when wrapping is on.
 */
package com.tormerio.analytics;

import java.util.Arrays;

/**
 * Base64 encoder state for Base64Encoder, with android.util.Base64's flags (1 NO_PADDING, 2 NO_WRAP,
 * 4 CRLF, 8 URL_SAFE): lines of 76 characters, each ended by a newline unless NO_WRAP is set.
 */
class Base64BlockEncoder extends Base64Coder {
	/**
	 * Three bytes become four characters, so 57 bytes make one full line of 76.
	 */
	private static final int LINE_BYTES = 57;

	final boolean doPadding;
	final boolean doNewline;
	final boolean doCr;
	private final boolean urlSafe;

	Base64BlockEncoder(int flags, byte[] output) {
		this.output = output;
		doPadding = (flags & 1) == 0;
		doNewline = (flags & 2) == 0;
		doCr = (flags & 4) != 0;
		urlSafe = (flags & 8) != 0;
	}

	boolean process(byte[] input, int offset, int len, boolean finish) {
		java.util.Base64.Encoder enc = urlSafe ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder();
		if (!doPadding) enc = enc.withoutPadding();
		int end = offset + len;
		// Output always starts at index 0, so output must hold the whole result of this call. For
		// example, 100 bytes with no flags give 76 characters and a newline, then 60 characters
		// and a newline, which is 138 bytes.
		outputLength = 0;
		for (int p = offset; p < end; p += LINE_BYTES) {
			byte[] line = enc.encode(Arrays.copyOfRange(input, p, Math.min(p + LINE_BYTES, end)));
			System.arraycopy(line, 0, output, outputLength, line.length);
			outputLength += line.length;
			if (doNewline) {
				if (doCr) output[outputLength++] = '\r';
				output[outputLength++] = '\n';
			}
		}
		return true;
	}
}
