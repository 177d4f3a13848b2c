package com.dravalor.port.android;

import com.dravalor.jpos.request.RequestQueue;
import com.dravalor.port.PortMediator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Arrays;

/**
 * A printer port. Its own worker writes its queue to the port in order, another one keeps what the
 * printer sends for getInputStream(). The port opened last is also the shared port (PortMediator).
 */
public abstract class DeviceConnection {
	// Queued by close(): the writer stops there.
	private static final byte[] END = new byte[0];
	private final RequestQueue queue = new RequestQueue();
	private final Replies replies = new Replies();
	private Thread writer;

	protected abstract void writePort(byte[] data) throws IOException;

	/**
	 * Waits for bytes from the printer.
	 * @return the count, or -1 when the port has ended
	 */
	protected abstract int readPort(byte[] buffer) throws IOException;

	protected abstract void closePort() throws IOException;

	/**
	 * Starts the workers and makes this the shared port; the subclass calls it once the port is open.
	 */
	protected void start() {
		writer = new Thread(new Runnable() {
			public void run() {
				writeRequests();
			}
		}, "DeviceConnection writer");
		Thread reader = new Thread(new Runnable() {
			public void run() {
				readReplies();
			}
		}, "DeviceConnection reader");
		writer.setDaemon(true);
		reader.setDaemon(true);
		writer.start();
		reader.start();
		PortMediator.getInstance().setPort(this);
	}

	public RequestQueue getQueue() {
		return queue;
	}

	/**
	 * What the printer sends, status replies first of all.
	 */
	public InputStream getInputStream() {
		return replies;
	}

	/**
	 * Writes one request; the shared port's worker writes through here too.
	 */
	public synchronized void write(byte[] data) throws IOException {
		writePort(data);
	}

	/**
	 * Makes a read that waits for a reply return with nothing.
	 */
	public void releaseRead() {
		replies.release();
	}

	/**
	 * Closes the port once the requests queued so far are written.
	 */
	public void close() throws IOException, InterruptedException {
		PortMediator.getInstance().removePort(this);
		queue.addRequest(END);
		writer.join();
		synchronized (this) {
			closePort();
		}
	}

	private void writeRequests() {
		try {
			byte[] data;
			while ((data = queue.getRequest()) != END) {
				try {
					write(data);
				} catch (IOException e) {
					// this request is lost; the next ones are still tried
				}
			}
		} catch (InterruptedException e) {
		}
	}

	private void readReplies() {
		byte[] buffer = new byte[256];
		int n = -1;
		try {
			while ((n = readPort(buffer)) >= 0) replies.put(buffer, n);
		} catch (IOException e) {
			n = -1;
		}
		replies.put(buffer, n);
	}

	/**
	 * The bytes read from the port that no one has taken yet.
	 */
	private static class Replies extends InputStream {
		private byte[] pending = new byte[0];
		private boolean ended, released;

		synchronized void put(byte[] data, int count) {
			if (count < 0) ended = true;
			else {
				byte[] p = Arrays.copyOf(pending, pending.length + count);
				System.arraycopy(data, 0, p, pending.length, count);
				pending = p;
			}
			notifyAll();
		}

		synchronized void release() {
			released = true;
			notifyAll();
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) > 0 ? b[0] & 0xff : -1;
		}

		/**
		 * Waits for bytes; returns 0 when released first, -1 when the port has ended.
		 */
		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException {
			try {
				while (pending.length == 0 && !ended && !released) wait();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
			released = false;
			if (pending.length == 0) return ended ? -1 : 0;
			int n = Math.min(len, pending.length);
			System.arraycopy(pending, 0, b, off, n);
			pending = Arrays.copyOfRange(pending, n, pending.length);
			return n;
		}
	}
}
