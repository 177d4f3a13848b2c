package com.dravalor.request.android;

import com.dravalor.jpos.request.RequestQueue;
import com.dravalor.port.android.DeviceConnection;

import java.io.InputStream;

/**
 * Points a printer made without a connection at one printer among several open at once, not only
 * at the shared port (the one opened last).
 */
public class MultiConnector {
	private final DeviceConnection connection;

	public MultiConnector(DeviceConnection connection) {
		this.connection = connection;
	}

	public RequestQueue getQueue() {
		return connection.getQueue();
	}

	public InputStream getInputStream() {
		return connection.getInputStream();
	}
}
