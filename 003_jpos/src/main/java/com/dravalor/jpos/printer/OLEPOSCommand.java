package com.dravalor.jpos.printer;

import com.dravalor.jpos.ParseData;
import com.dravalor.jpos.request.RequestQueue;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import jpos.JposException;

/**
 * Text with JavaPOS escape sequences (ESC|cA, ESC|bC, ESC|2C ...) turned into ESC/POS by the
 * service's ParseData, and queued.
 */
public class OLEPOSCommand {
	private final String charSet;
	private final RequestQueue requestQueue;
	private final ParseData parseData = new ParseData();

	public OLEPOSCommand(String charSet, RequestQueue requestQueue) {
		this.charSet = charSet;
		this.requestQueue = requestQueue;
	}

	/**
	 * @throws IllegalArgumentException for an escape sequence ParseData rejects; nothing is queued
	 */
	public void parseJposCMD(String text) throws UnsupportedEncodingException {
		// ParseData keeps the low byte of each char, so it gets the encoded text one byte a char.
		String data = new String(text.getBytes(charSet), "ISO-8859-1");
		byte[] out = new byte[data.length()];
		try {
			int n = parseData.parseprocessData(data, out, out.length);
			requestQueue.addRequest(Arrays.copyOf(out, n));
		} catch (JposException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
