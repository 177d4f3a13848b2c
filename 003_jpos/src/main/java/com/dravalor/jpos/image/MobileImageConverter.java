package com.dravalor.jpos.image;

/**
 * Turns grey levels indexed [x][y] into 1-bit raster rows, 8 dots a byte, the leftmost dot in the
 * high bit, 1 for black.
 */
public class MobileImageConverter {
	private int xL, xH, yL, yH;

	/**
	 * @param img grey levels indexed [x][y]
	 * @param thresHold grey levels below it become black dots
	 * @return the rows, getByteWidth(width) bytes each
	 */
	public byte[] convertBitImage(int[][] img, int thresHold) {
		int width = img.length;
		int height = img[0].length;
		int byteWidth = getByteWidth(width);
		byte[] data = new byte[byteWidth * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (img[x][y] < thresHold) data[y * byteWidth + x / 8] |= 0x80 >> (x % 8);
			}
		}
		xL = byteWidth % 256;
		xH = byteWidth / 256;
		yL = height % 256;
		yH = height / 256;
		return data;
	}

	/**
	 * Bytes in a row of the given width in dots.
	 */
	public int getByteWidth(int width) {
		return (width + 7) / 8;
	}

	public int getxL() {
		return xL;
	}

	public int getxH() {
		return xH;
	}

	public int getyL() {
		return yL;
	}

	public int getyH() {
		return yH;
	}
}
