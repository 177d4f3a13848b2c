package com.dravalor.jpos.request;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Requests (byte arrays) waiting for a port. A worker of the port takes them in order; requests
 * added with inOrder false go before all print data still waiting, in the order they came.
 */
public class RequestQueue {
	private static RequestQueue instance;

	private final LinkedList<byte[]> urgent = new LinkedList<byte[]>();
	private final LinkedList<byte[]> requests = new LinkedList<byte[]>();

	/**
	 * The queue of the shared port, for printers made without a connection.
	 */
	public static synchronized RequestQueue getInstance() {
		if (instance == null) instance = new RequestQueue();
		return instance;
	}

	public void addRequest(byte[] data) {
		addRequest(data, true);
	}

	/**
	 * @param inOrder false for control bytes whose reply is read next: they don't wait behind the
	 *            queued print data
	 */
	public synchronized void addRequest(byte[] data, boolean inOrder) {
		if (inOrder) requests.addLast(data);
		else urgent.addLast(data);
		notifyAll();
	}

	/**
	 * Waits for the next request and takes it.
	 */
	public synchronized byte[] getRequest() throws InterruptedException {
		while (urgent.isEmpty() && requests.isEmpty()) wait();
		return urgent.isEmpty() ? requests.removeFirst() : urgent.removeFirst();
	}

	/**
	 * Takes back a request with these bytes that no worker has taken yet.
	 * @return true if one was still waiting
	 */
	public synchronized boolean removeRequest(byte[] data) {
		for (LinkedList<byte[]> list : Arrays.asList(urgent, requests)) {
			for (Iterator<byte[]> it = list.iterator(); it.hasNext();) {
				if (Arrays.equals(it.next(), data)) {
					it.remove();
					return true;
				}
			}
		}
		return false;
	}
}
