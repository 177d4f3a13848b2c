/*
 * Stand-in for the Java Advanced Imaging entry point, which no registry serves. It holds only
 * what DRAVALORImage calls: JAI.create("fileload", path).getAsBufferedImage(), done with ImageIO.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

public final class JAI {
	private JAI() {
	}

	/** Runs the named operation; only "fileload" (read an image file) is known. */
	public static RenderedOp create(String operation, Object parameter) {
		if (!"fileload".equalsIgnoreCase(operation))
			throw new IllegalArgumentException("Unknown operation: " + operation);
		try {
			BufferedImage image = ImageIO.read(new File(String.valueOf(parameter)));
			if (image == null)
				throw new IllegalArgumentException("Not an image: " + parameter);
			return new RenderedOp(image);
		} catch (IOException e) {
			throw new IllegalArgumentException("Can not read " + parameter, e);
		}
	}
}
