/*
 * Static Base64 encoding over a block encoder. encode sizes the output buffer exactly before
 * running one process pass, and the string form is that output decoded as ASCII.
 */
package com.tormerio.analytics;

import java.io.UnsupportedEncodingException;

/**
 * Base64 encoder used where android.util.Base64 is unavailable.
 */

public class Base64Encoder {

	private Base64Encoder() {
	}

	public static String encodeToString(byte[] input, int flags) {
		try {
			return new String(encodeBytes(input, flags), "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			// US-ASCII is guaranteed to be available.
			throw new AssertionError(e);
		}
	}
	
	
	public static byte[] encode(byte[] input, int offset, int len, int flags) {
		Base64BlockEncoder encoder = new Base64BlockEncoder(flags, null);
		// Compute padded size
		int output_len = len / 3 * 4;
		if (encoder.doPadding) {
			if (len % 3 > 0) {
				output_len += 4;
			}
		} else {
			switch (len % 3) {
			case 1:
				output_len += 2;
				break;
			case 2:
				output_len += 3;
				break;
			}
		}

		// Compute line-length
		if (encoder.doNewline && len > 0) {
			// One line break is added for every started 57-byte input chunk, and it is two
			// characters when CR is included. For 100 bytes: (99/57+1) = 2 lines, or 4 extra bytes
			// with CR.
			int lines = ((len - 1) / 57 + 1) * ((encoder.doCr) ? 2 : 1);
			output_len += lines;
		}

		encoder.output = new byte[output_len];
		encoder.process(input, offset, len, true);

		// This check runs only when assertions are enabled. Otherwise a size mismatch goes
		// undetected here.
		assert (encoder.outputLength == output_len);
		return encoder.output;
	}

	
	public static byte[] encodeBytes(byte[] input, int flags) {
		return encode(input, 0, input.length, flags);
	}

}
