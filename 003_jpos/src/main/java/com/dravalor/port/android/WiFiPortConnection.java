/*
 * A DeviceConnection over one TCP socket: writePort writes and flushes each request, readPort
 * returns one read's count (-1 at end of stream) and closePort closes the socket.
 */
package com.dravalor.port.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A network printer: TCP to its host and port.
 */
public class WiFiPortConnection extends DeviceConnection {
	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;

	/**
	 * Connects and starts the workers.
	 */
	public WiFiPortConnection(String host, int port) throws IOException {
		socket = new Socket(host, port);
		in = socket.getInputStream();
		out = socket.getOutputStream();
		// Called last, because start() launches the workers that use in and out at once.
		start();
	}

	@Override
	protected void writePort(byte[] data) throws IOException {
		out.write(data);
		out.flush();
	}

	@Override
	protected int readPort(byte[] buffer) throws IOException {
		return in.read(buffer);
	}

	@Override
	protected void closePort() throws IOException {
		socket.close();
	}
}
