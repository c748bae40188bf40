/*
 * mLimit counts the bytes still allowed, and every successful read or skip takes from it.
 * switchStream and setLimit let one instance be reused with another stream or budget.
 */
package com.zaldario.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

// Reads at most limit bytes of the wrapped stream, then reports end of stream; the wrapped stream stays open.
public class LimitedInputStream extends FilterInputStream {
	private int mLimit;

	public LimitedInputStream(InputStream in, int limit) {
		super(in);
		mLimit = limit;
	}

	public void switchStream(InputStream in) {
		this.in = in;
	}

	public void setLimit(int limit) {
		mLimit = limit;
	}

	@Override
	public int read() throws IOException {
		if (mLimit <= 0) {
			return -1;
		}
		int b = in.read();
		if (b >= 0) {
			mLimit--;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// A zero-length read returns 0 even when the budget is spent, as InputStream requires.
		if (len == 0) {
			return 0;
		}
		if (mLimit <= 0) {
			return -1;
		}
		// The request is capped at the bytes left, so the budget is never overrun.
		int n = in.read(b, off, Math.min(len, mLimit));
		if (n > 0) {
			mLimit -= n;
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = in.skip(Math.min(n, mLimit));
		mLimit -= (int) skipped;
		return skipped;
	}

	@Override
	public int available() throws IOException {
		return Math.min(in.available(), mLimit);
	}

	@Override
	public boolean markSupported() {
		// A reset would give back bytes without restoring mLimit, so marking is refused.
		return false;
	}
}
