/*
 * Holds a client socket and its two streams. a(host, port) creates the socket from factory f and
 * connects within timeout h. Then a() applies read timeout a and opens streams d and e. b() closes
 * the socket and streams and nulls them.
 */
package org.apache.a.a;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

public abstract class a_2 {
	private static final SocketFactory i = SocketFactory.getDefault();
	private static final ServerSocketFactory j = ServerSocketFactory.getDefault();

	// connect timeout
	protected int h = 0;
	protected Socket b = null;
	protected InputStream d = null;
	protected OutputStream e = null;
	// socket read timeout
	protected int a = 0;
	// local port
	protected int c = 0;
	protected SocketFactory f = i;
	protected ServerSocketFactory g = j;

	/**
	 * Needs b to be a connected socket.
	 */
	protected void a() throws IOException {
		// POST: socket, streams are setup

		b.setSoTimeout(this.a);
		d = b.getInputStream();
		e = b.getOutputStream();
	}

	public void a(final int localPort) {
		this.c = localPort;
	}

	public void a(final String host, final int port) throws IOException {
		b = f.createSocket();
		b.connect(new InetSocketAddress(host, port), h);

		a();
	}

	/**
	 * Each null check skips a part that was never opened, so calling this twice does not throw on
	 * null.
	 */
	public void b() throws IOException {
		// POST: socket, streams are closed

		if (b != null) {
			b.close();
		}
		if (d != null) {
			d.close();
		}
		if (e != null) {
			e.close();
		}

		if (b != null) {
			b = null;
		}
		d = null;
		e = null;
	}

	public void b(final int connectTimeout) {
		this.h = connectTimeout;
	}
}
