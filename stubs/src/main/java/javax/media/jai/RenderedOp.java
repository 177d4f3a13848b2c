/* Stand-in for JAI's operation result: holds the image that JAI.create read. */
package javax.media.jai;

import java.awt.image.BufferedImage;

public final class RenderedOp {
	private final BufferedImage image;

	RenderedOp(BufferedImage image) {
		this.image = image;
	}

	public BufferedImage getAsBufferedImage() {
		return image;
	}
}
