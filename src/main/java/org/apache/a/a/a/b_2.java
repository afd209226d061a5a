package org.apache.a.a.a;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// Writes text with CRLF line endings: a bare LF gets a CR put before it
public final class b_2 extends FilterOutputStream {
	// true if the last byte written was a CR
	private boolean a = false;

	public b_2(OutputStream out) {
		super(out);
	}

	@Override
	public synchronized void write(int b) throws IOException {
		switch (b) {
		case '\n':
			// A CR is added only when the previous byte was not CR, so an existing CRLF is not
			// doubled. "a\nb" becomes "a\r\nb".
			if (!a) {
				out.write('\r');
			}

			break;
		case '\r':
			// The CR is written and remembered, and any other byte clears the flag.
			a = true;
			out.write('\r');
			return;
		}

		a = false;
		out.write(b);
	}

	@Override
	public synchronized void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}

	@Override
	public synchronized void write(byte[] buffer, int offset, int length) throws IOException {
		for (; length-- > 0;) {
			write(buffer[offset++]);
		}
	}
}
