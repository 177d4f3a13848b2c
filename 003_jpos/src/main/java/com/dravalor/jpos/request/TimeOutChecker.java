package com.dravalor.jpos.request;

import com.dravalor.port.PortMediator;

/**
 * Bounds a status read on the shared port: run on its own thread, interrupted when the reply has
 * come. Past the time, the command is taken back if the port never got it, and the read that waits
 * for its reply returns with nothing.
 */
public class TimeOutChecker implements Runnable {
	private final byte[] cmd;
	private final long timeOut;

	/**
	 * @param cmd the request whose reply is read
	 * @param timeOut milliseconds
	 */
	public TimeOutChecker(byte[] cmd, long timeOut) {
		this.cmd = cmd;
		this.timeOut = timeOut;
	}

	public void run() {
		try {
			Thread.sleep(timeOut);
		} catch (InterruptedException e) {
			return;
		}
		RequestQueue.getInstance().removeRequest(cmd);
		PortMediator.getInstance().releaseRead();
	}
}
