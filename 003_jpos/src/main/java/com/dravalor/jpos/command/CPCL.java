package com.dravalor.jpos.command;

import java.io.UnsupportedEncodingException;

/**
 * CPCL : builds the command text of a form; the printer class sends it.
 * 
 */
public class CPCL {
	private static final String CRLF = "\r\n";
	private final StringBuffer buffer = new StringBuffer();

	/**
	 * The command text built so far.
	 */
	protected StringBuffer getBuffer() {
		return buffer;
	}

	protected void clearBuffer() {
		buffer.setLength(0);
	}

	/**
	 * Ends the form: PRINT
	 * 
	 * @throws UnsupportedEncodingException
	 */
	public void printForm() throws UnsupportedEncodingException {
		buffer.append("PRINT").append(CRLF);
	}

	/**
	 * Header of a compressed graphic: CG byteWidth dotHeight x y, followed by a space. The
	 * binary rows come next, then CRLF.
	 * 
	 * @param byteWidth
	 *            : byte Width
	 * @param dotHeight
	 *            : dot Height
	 * @param printX
	 *            : X position
	 * @param printY
	 *            : Y position
	 */
	protected void printGraphicC(int byteWidth, int dotHeight, int printX, int printY) {
		buffer.append("CG ").append(byteWidth).append(' ').append(dotHeight).append(' ')
				.append(printX).append(' ').append(printY).append(' ');
	}

	/**
	 * Graphic with its rows in hexadecimal: EG byteWidth dotHeight x y data
	 * 
	 * @param byteWidth
	 *            : byte Width
	 * @param dotHeight
	 *            : dot Height
	 * @param printX
	 *            : X position
	 * @param printY
	 *            : Y position
	 * @param data
	 *            : BitImage Data, byteWidth bytes a row
	 */
	protected void printGraphic(int byteWidth, int dotHeight, int printX, int printY, byte data[]) {
		buffer.append("EG ").append(byteWidth).append(' ').append(dotHeight).append(' ')
				.append(printX).append(' ').append(printY).append(' ');
		for (int i = 0; i < data.length; i++) {
			buffer.append(String.format("%02X", data[i] & 0xff));
		}
		buffer.append(CRLF);
	}
}
