package com.dravalor.jpos.command;

/**
 * ESC/POS command builders: each returns the bytes of one command with its parameters.
 */
public class ESCPOS {
	private static final byte ESC = 0x1b;
	private static final byte GS = 0x1d;
	private static final byte DLE = 0x10;
	private static final byte FS = 0x1c;

	/** ESC a n: justification (0 left, 1 center, 2 right). */
	public byte[] ESC_a(int n) {
		return new byte[] { ESC, 0x61, (byte) n };
	}

	/** GS ! n: character size, width in the high nibble, height in the low one. */
	public byte[] GS_EXCLAMATION(int n) {
		return new byte[] { GS, 0x21, (byte) n };
	}

	/** ESC ! n: print mode (font, emphasis, double height and width, underline). */
	public byte[] ESC_EXCLAMATION(int n) {
		return new byte[] { ESC, 0x21, (byte) n };
	}

	/** ESC E n: emphasized mode on or off. */
	public byte[] ESC_E(int n) {
		return new byte[] { ESC, 0x45, (byte) n };
	}

	/** ESC - n: underline off, 1 dot or 2 dots. */
	public byte[] ESC_HYPHEN(int n) {
		return new byte[] { ESC, 0x2d, (byte) n };
	}

	/**
	 * GS v 0 m xL xH yL yH d1...dk: raster bit image, followed by its rows.
	 * @param m scale mode (0 normal, 1 double width, 2 double height, 3 quadruple)
	 */
	public byte[] GS_v(int m, int xL, int xH, int yL, int yH, byte[] data) {
		byte[] cmd = new byte[8 + data.length];
		cmd[0] = GS;
		cmd[1] = 0x76;
		cmd[2] = 0x30;
		cmd[3] = (byte) m;
		cmd[4] = (byte) xL;
		cmd[5] = (byte) xH;
		cmd[6] = (byte) yL;
		cmd[7] = (byte) yH;
		System.arraycopy(data, 0, cmd, 8, data.length);
		return cmd;
	}

	/** GS w n: bar code module width. */
	public byte[] GS_w(int n) {
		return new byte[] { GS, 0x77, (byte) n };
	}

	/** GS h n: bar code height in dots. */
	public byte[] GS_h(int n) {
		return new byte[] { GS, 0x68, (byte) n };
	}

	/** GS H n: position of the human readable characters. */
	public byte[] GS_H(int n) {
		return new byte[] { GS, 0x48, (byte) n };
	}

	/** GS k m n d1...dn: bar code of system m (0x41 to 0x49) with n data bytes. */
	public byte[] GS_k(int m, int n, byte[] data) {
		byte[] cmd = new byte[4 + n];
		cmd[0] = GS;
		cmd[1] = 0x6b;
		cmd[2] = (byte) m;
		cmd[3] = (byte) n;
		System.arraycopy(data, 0, cmd, 4, n);
		return cmd;
	}

	/** DLE EOT n: real-time status request; the printer answers with one byte. */
	public byte[] DLE_EOT(int n) {
		return new byte[] { DLE, 0x04, (byte) n };
	}

	/** FS p n m: prints NV bit image n in mode m. */
	public byte[] FS_p(int n, int m) {
		return new byte[] { FS, 0x70, (byte) n, (byte) m };
	}

	/** GS a n: automatic status back for the events in n (0 off). */
	public byte[] GS_a(int n) {
		return new byte[] { GS, 0x61, (byte) n };
	}

	/** ESC p m t1 t2: drawer kick-out pulse on pin m, on for t1 and off for t2 (2 ms units). */
	public byte[] ESC_p(int m, int t1, int t2) {
		return new byte[] { ESC, 0x70, (byte) m, (byte) t1, (byte) t2 };
	}

	/** ESC L: selects page mode. */
	public byte[] ESC_L() {
		return new byte[] { ESC, 0x4c };
	}

	/** ESC S: selects standard mode. */
	public byte[] ESC_S() {
		return new byte[] { ESC, 0x53 };
	}

	/** ESC T n: print direction in page mode. */
	public byte[] ESC_T(int n) {
		return new byte[] { ESC, 0x54, (byte) n };
	}

	/** ESC W: print area in page mode, origin and size each as low and high byte. */
	public byte[] ESC_W(int xL, int xH, int yL, int yH, int dxL, int dxH, int dyL, int dyH) {
		return new byte[] { ESC, 0x57, (byte) xL, (byte) xH, (byte) yL, (byte) yH,
				(byte) dxL, (byte) dxH, (byte) dyL, (byte) dyH };
	}

	/** GS $ nL nH: absolute vertical position in page mode. */
	public byte[] GS_DOLLAR(int nL, int nH) {
		return new byte[] { GS, 0x24, (byte) nL, (byte) nH };
	}

	/** GS \ nL nH: relative vertical position in page mode. */
	public byte[] GS_BACKSLASH(int nL, int nH) {
		return new byte[] { GS, 0x5c, (byte) nL, (byte) nH };
	}
}
