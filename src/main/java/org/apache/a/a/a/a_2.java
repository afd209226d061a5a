package org.apache.a.a.a;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

// Reads text with CRLF line endings, handing out the local line separator instead
public final class a_2 extends PushbackInputStream {
	static final String b = System.getProperty("line.separator");
	// true if the local line separator already is CRLF
	static final boolean a = b.equals("\r\n");
	static final byte[] c = b.getBytes();
	// bytes still to read in the current read(byte[], int, int) call
	private int d = 0;

	public a_2(InputStream in) {
		// Room for the whole separator plus one byte, since at most one pushback of either kind is
		// pending.
		super(in, c.length + 1);
	}

	public static final boolean a() {
		return !a;
	}

	private int b() throws IOException {

		int c;

		c = super.read();
		if (c == '\r') {
			c = super.read();
			if (c == '\n') {
				// CRLF is replaced by pushing back the local separator and returning its first
				// byte. On a "\n" system, "\r\n" becomes "\n".
				this.unread(a_2.c);
				c = super.read();
				// Two input bytes were consumed, so the remaining count drops once more.
				d--;
			} else {
				// A lone CR is returned as is, and the following byte is pushed back unless it is
				// end of stream.
				if (c != -1) {
					this.unread(c);
				}
				c = '\r';
			}
		}

		return c;
	}

	@Override
	public int available() throws IOException {
		return buf.length - pos + in.available();
	}

	@Override
	public int read() throws IOException {
		if (a) {
			return super.read();
		}

		return b();
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {

		int c;
		int count;
		int available;

		if (length < 1) {
			return 0;
		}
		available = available();
		// d = min(length, available), at least 1, so a call blocks for one byte rather than
		// returning 0. For example, length 100 with 7 available gives d = 7.
		d = length > available ? available : length;
		if (d < 1) {
			d = 1;
		}

		if (a) {
			return super.read(buffer, offset, d);
		}

		// -1 is returned only if the first byte is end of stream. A later end of stream returns
		// the bytes read so far.
		if ((c = b()) == -1) {
			return -1;
		}

		count = offset;
		for (;;) {
			buffer[count++] = (byte) c;
			if (--d > 0) {
				if ((c = b()) != -1) {
					continue;
				}
			}
			break;
		}

		return count - offset;
	}
}
