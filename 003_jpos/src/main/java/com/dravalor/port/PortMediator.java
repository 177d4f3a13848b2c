package com.dravalor.port;

import com.dravalor.jpos.request.RequestQueue;
import com.dravalor.port.android.DeviceConnection;

import java.io.IOException;
import java.io.InputStream;

/**
 * The shared port: the connection opened last. Its worker writes the shared RequestQueue to it,
 * for printers made without a connection; requests wait while no connection is open.
 */
public class PortMediator {
	private static PortMediator instance;
	private DeviceConnection port;

	public static synchronized PortMediator getInstance() {
		if (instance == null) instance = new PortMediator();
		return instance;
	}

	private PortMediator() {
		Thread worker = new Thread(new Runnable() {
			public void run() {
				writeRequests();
			}
		}, "PortMediator");
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Makes the connection the shared port.
	 */
	public synchronized void setPort(DeviceConnection port) {
		this.port = port;
		notifyAll();
	}

	/**
	 * A connection that closes stops being the shared port.
	 */
	public synchronized void removePort(DeviceConnection port) {
		if (this.port == port) this.port = null;
	}

	/**
	 * The reply stream of the shared port.
	 */
	public synchronized InputStream getIs() throws IOException {
		if (port == null) throw new IOException("no port is open");
		return port.getInputStream();
	}

	/**
	 * Makes a read that waits for a reply on the shared port return with nothing.
	 */
	public synchronized void releaseRead() {
		if (port != null) port.releaseRead();
	}

	private synchronized DeviceConnection waitPort() throws InterruptedException {
		while (port == null) wait();
		return port;
	}

	private void writeRequests() {
		RequestQueue queue = RequestQueue.getInstance();
		try {
			while (true) {
				waitPort();
				byte[] data = queue.getRequest();
				try {
					waitPort().write(data);
				} catch (IOException e) {
					// lost with the port that failed
				}
			}
		} catch (InterruptedException e) {
		}
	}
}
