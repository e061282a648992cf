/*
 * Wraps an InputStream and forwards reads, skips, mark, reset and available to it, along with
 * equals, hashCode and toString. The wrapper never closes the wrapped stream, so whoever created
 * that stream must close it. The no-argument form wraps a shared empty stream.
 */
package com.tormerio.net.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Delegates every operations to a proxied InputStream.
 * Closing this stream does not close the proxied one.
 */
public class DelegatingInputStream extends InputStream {

	/**
	 * Zero-length stream shared by all no-argument instances; its first read returns -1.
	 */
	private static final InputStream EMPTY_STREAM = new ByteArrayInputStream(new byte[0]);

	private final InputStream delegate;

	public DelegatingInputStream() {
		this(EMPTY_STREAM);
	}

	public DelegatingInputStream(InputStream delegate) {
		this.delegate = delegate;
	}

	@Override
	public int available() throws IOException {
		return delegate.available();
	}

	@Override
	public void close() {
		// do nothing
	}

	@Override
	public boolean equals(Object o) {
		// A wrapper compares equal to whatever its wrapped stream equals, including that stream
		// itself.
		return delegate.equals(o);
	}

	@Override
	public int hashCode() {
		return delegate.hashCode();
	}

	@Override
	public void mark(int readLimit) {
		delegate.mark(readLimit);
	}

	@Override
	public boolean markSupported() {
		return delegate.markSupported();
	}

	@Override
	public int read() throws IOException {
		return delegate.read();
	}

	@Override
	public int read(byte[] b) throws IOException {
		return delegate.read(b);
	}

	@Override
	public int read(byte[] b, int offset, int length) throws IOException {
		return delegate.read(b, offset, length);
	}

	@Override
	public void reset() throws IOException {
		delegate.reset();
	}

	@Override
	public long skip(long n) throws IOException {
		return delegate.skip(n);
	}

	@Override
	public String toString() {
		return delegate.toString();
	}

}
