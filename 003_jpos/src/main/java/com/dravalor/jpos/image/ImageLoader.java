package com.dravalor.jpos.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Loads an image as grey levels (0 black to 255 white), indexed [x][y].
 */
public class ImageLoader {
	// Grey levels below this print as black dots.
	private int thresHoldValue = 128;

	/**
	 * @return the grey levels of the image file, or null when it can't be read
	 */
	public int[][] imageLoad(String path) {
		if (!new File(path).canRead()) return null;
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) return null;
		return getByteArray(bitmap);
	}

	/**
	 * Grey level of each pixel; transparent pixels count as white paper.
	 */
	public int[][] getByteArray(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		int[][] img = new int[width][height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int argb = pixels[y * width + x];
				int alpha = (argb >>> 24) & 0xff;
				int grey = (((argb >> 16) & 0xff) * 299 + ((argb >> 8) & 0xff) * 587 + (argb & 0xff) * 114) / 1000;
				img[x][y] = 255 - (255 - grey) * alpha / 255;
			}
		}
		return img;
	}

	public int getThresHoldValue() {
		return thresHoldValue;
	}
}
