/*
 * Drives ESCPOSPrinter and CPCLPrinter over real connections to a StandInPrinter under Robolectric
 * and compares every byte it receives. Each test gets a fresh StandInPrinter and a
 * WiFiPortConnection to it; expect adds to a running buffer, so each check covers the whole stream
 * since setUp. The USB test joins Robolectric's USB connection to the printer's socket with two
 * pump threads, and the shared-port tests open one more connection, which becomes the port used by
 * printers built without one.
 */
package com.dravalor.jpos.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.dravalor.port.android.USBPortConnection;
import com.dravalor.port.android.WiFiPortConnection;
import com.dravalor.request.android.MultiConnector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInPrinter;

/**
 * The printers of 003_jpos on their connections to the stand-in printer (stubs/), under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
	private static final byte ESC = 0x1b, GS = 0x1d, DLE = 0x10, FS = 0x1c;
	// A 10 x 2 dot image: 9 black dots on the first row, as 1-bit rows of 2 bytes.
	private static final byte[] ROWS = { (byte) 0xff, (byte) 0x80, 0, 0 };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StandInPrinter standIn;
	private WiFiPortConnection wifi;
	/**
	 * JUnit makes a new PrinterTest for each test method, so this buffer starts empty in every
	 * test and grows with each expect call.
	 */
	private final ByteArrayOutputStream expected = new ByteArrayOutputStream();

	@Before
	public void setUp() throws Exception {
		standIn = StandInPrinter.start(0);
		// Opened last in setUp, this connection is also the shared port unless a test opens
		// another after it.
		wifi = new WiFiPortConnection("127.0.0.1", standIn.getPort());
	}

	@After
	public void tearDown() throws Exception {
		// close() returns once the queued requests are written, so the printer is closed only
		// after it has them all.
		wifi.close();
		standIn.close();
	}

	@Test
	public void escapedAndStyledText() throws Exception {
		ESCPOSPrinter printer = new ESCPOSPrinter(wifi);
		printer.printNormal("\u001b|cA\u001b|bCTitle\n");
		printer.printText("Hi", 1, 0x08 | 0x100, 0x11);
		printer.printString("end");
		// Escape sequences give ASCII digits (ESC a '1', ESC E '1'), while printText sends binary
		// ones: alignment 1, size 0x11 as GS ! 0x11, attribute 0x08 as ESC E 1 and 0x100 as ESC -
		// 2, then resets mode, emphasis, underline and alignment to 0; printString adds only its
		// text.
		expect(ESC, 'a', '1', ESC, 'E', '1', "Title\n",
				ESC, 'a', 1, GS, '!', 0x11, ESC, 'E', 1, ESC, '-', 2, "Hi",
				ESC, '!', 0, ESC, 'E', 0, ESC, '-', 0, ESC, 'a', 0, "end");
		// ESC|nC takes 1 to 4 only
		assertThrows(IllegalArgumentException.class, () -> printer.printNormal("\u001b|9C"));
	}

	@Test
	public void bitmapFromFileAndBitmap() throws Exception {
		ESCPOSPrinter printer = new ESCPOSPrinter(wifi);
		assertEquals(0, printer.printBitmap(imageFile().getPath(), 1));
		assertEquals(0, printer.printBitmap(image(), 0, 3));
		// A missing file returns -1 and sends nothing, so the expectation holds just the two
		// images.
		assertEquals(-1, printer.printBitmap(new File(tmp.getRoot(), "missing.png").getPath(), 0));
		// A 10-dot row needs (10 + 7) / 8 = 2 bytes, hence xL 2, xH 0, yL 2, yH 0; the scale mode
		// byte is 0 for the file and 3 for printBitmap(image(), 0, 3), the second argument giving
		// the alignment.
		expect(ESC, 'a', 1, GS, 'v', '0', 0, 2, 0, 2, 0, ROWS,
				ESC, 'a', 0, GS, 'v', '0', 3, 2, 0, 2, 0, ROWS);
	}

	@Test
	public void cpclFormAndBitmaps() throws Exception {
		CPCLPrinter printer = new CPCLPrinter(wifi);
		assertEquals(0, printer.printBitmap(imageFile().getPath(), 10, 20));
		printer.printBitmap(image(), 0, 0);
		printer.printForm();
		// The file goes out as CG with binary rows ended by CRLF, the Bitmap as EG with the same
		// four row bytes in hex, FF 80 00 00.
		expect("CG 2 2 10 20 ", ROWS, "\r\n", "EG 2 2 0 0 FF800000\r\nPRINT\r\n");
		assertEquals(-1, printer.printBitmap(new File(tmp.getRoot(), "missing.png").getPath(), 0, 0));
	}

	@Test
	public void barcodes() throws Exception {
		ESCPOSPrinter printer = new ESCPOSPrinter(wifi);
		// Arguments are data, 111, height 50, width 2, alignment 1 and HRI position 2; after {C
		// the digits are packed two a byte (12, 34) while {B56 stays text, giving 2 + 2 + 4 = 8
		// data bytes.
		printer.printBarCode("{C1234{B56", 111, 50, 2, 1, 2);
		// an odd digit count leaves the last digit alone in its byte
		printer.printBarCode("{C12345", 111, 50, 2, 0, 0);
		// In each GS ( k the length pL counts the bytes after pH: the store command is 3 header
		// bytes plus "ABC", so 6; the last argument of both calls sets the alignment.
		printer.printPDF417("ABC", 0, 3, 2, 1);
		printer.printQRCode("ABC", 0, 4, 1, 2);
		expect(ESC, 'a', 1, GS, 'w', 2, GS, 'h', 50, GS, 'H', 2,
				GS, 'k', 0x49, 8, '{', 'C', 12, 34, "{B56", ESC, 'a', 0,
				ESC, 'a', 0, GS, 'w', 2, GS, 'h', 50, GS, 'H', 0,
				GS, 'k', 0x49, 5, '{', 'C', 12, 34, 5, ESC, 'a', 0,
				ESC, 'a', 1, GS, '(', 'k', 3, 0, '0', 'A', 3, GS, '(', 'k', 3, 0, '0', 'C', 2,
				GS, '(', 'k', 6, 0, '0', 'P', '0', "ABC", GS, '(', 'k', 3, 0, '0', 'Q', '0', ESC, 'a', 0,
				ESC, 'a', 2, GS, '(', 'k', 3, 0, '1', 'C', 4, GS, '(', 'k', 3, 0, '1', 'E', '1',
				GS, '(', 'k', 6, 0, '1', 'P', '0', "ABC", GS, '(', 'k', 3, 0, '1', 'Q', '0', ESC, 'a', 0);
	}

	@Test
	public void feedCutDrawerAndStatus() throws Exception {
		ESCPOSPrinter printer = new ESCPOSPrinter(wifi);
		printer.lineFeed(2);
		printer.cutPaper();
		printer.openDrawer(0, 25, 250);
		// Two LF bytes from lineFeed(2), ESC m from cutPaper, and openDrawer's pin and times
		// passed through unchanged.
		expect(10, 10, ESC, 'm', ESC, 'p', 0, 25, 250);
		assertEquals(1, standIn.getDrawerKicks());
		assertEquals(1, printer.drawerSts());
		standIn.setCoverOpen(true);
		// printerCheck sends the status request and returns 0; status() then gives the reply byte,
		// 0x04 while the cover is open.
		assertEquals(0, printer.printerCheck());
		assertEquals(0x04, printer.status());
		standIn.setCoverOpen(false);
		assertEquals(0, printer.printerCheck());
		assertEquals(0, printer.status());
		// A CPCL printer on the same connection, whose status request goes out as ESC f.
		CPCLPrinter cpcl = new CPCLPrinter(wifi);
		standIn.setPaperEnd(true);
		assertEquals(0, cpcl.printerCheck());
		assertEquals(0x02, cpcl.status());
		standIn.setPaperEnd(false);
		assertEquals(0, cpcl.printerCheck());
		assertEquals(0, cpcl.status());
		standIn.setCoverOpen(true);
		standIn.setPaperEnd(true);
		standIn.setPaperNearEnd(true);
		assertEquals(0x34, printer.printerSts());
		assertEquals(0, printer.asbOn());
		assertEquals(-1, printer.asbOn());
		assertEquals(-1, printer.printerSts());
		// printerSts sent DLE EOT 2 and DLE EOT 4 and gave 0x34; once automatic status back is on,
		// the second asbOn and the later printerSts return -1 and send nothing.
		expect(DLE, 4, 1, DLE, 4, 5, DLE, 4, 5, ESC, 'f', ESC, 'f', DLE, 4, 2, DLE, 4, 4, GS, 'a', 0x0f);
	}

	@Test
	public void pageModeAndRawBytes() throws Exception {
		ESCPOSPrinter printer = new ESCPOSPrinter(wifi);
		printer.setPageMode(true);
		printer.setPrintDirection(1);
		printer.setPrintingArea(600);
		printer.setAbsoluteVertical(300);
		printer.setRelativeVertical(10);
		printer.printNVBitmap(1);
		printer.printPageModeData();
		printer.clearPageModeData();
		printer.setPageMode(false);
		// Height 600 = 88 + 2 * 256 gives 88, 2 and the width bytes 0, 2 give 512; 300 = 44 + 256
		// gives 44, 1; printPageModeData sends 12 and clearPageModeData 24.
		expect(ESC, 'L', ESC, 'T', 1, ESC, 'W', 0, 0, 0, 0, 0, 2, 88, 2, GS, '$', 44, 1, GS, '\\', 10, 0,
				FS, 'p', 1, 0, 12, 24, ESC, 'S');
		printer.sendByte(new byte[] { DLE, 4, 1 });
		byte[] reply = new byte[1];
		// sendByte writes DLE EOT 1 raw and receiveByte reads the one-byte reply from the printer.
		assertEquals(1, printer.receiveByte(reply));
		assertEquals(0x12, reply[0]);
	}

	@Test
	public void usbConnection() throws Exception {
		UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
		UsbDevice device = usbPrinter();
		// The true argument gives the app permission for the device, which openDevice needs.
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
		USBPortConnection usb = new USBPortConnection(manager, device);
		// Robolectric's USB connection, bridged to the stand-in over TCP
		ShadowUsbDeviceConnection shadow = shadowOf((UsbDeviceConnection) ReflectionHelpers.getField(usb, "connection"));
		Socket socket = new Socket("127.0.0.1", standIn.getPort());
		// What writePort sends goes to the socket, and the printer's replies come back as the
		// shadow's incoming data for readPort.
		pump(shadow.getOutgoingDataStream(), socket.getOutputStream(), null);
		pump(socket.getInputStream(), null, shadow);
		try {
			ESCPOSPrinter printer = new ESCPOSPrinter(usb);
			printer.printNormal("\u001b|bCusb\n");
			printer.printBitmap(image(), 0, 0);
			// No ESC|cA here, so the text has no alignment command; the image adds ESC a 0.
			expect(ESC, 'E', '1', "usb\n", ESC, 'a', 0, GS, 'v', '0', 0, 2, 0, 2, 0, ROWS);
			assertEquals(0, printer.printerCheck());
			assertEquals(0, printer.status());
			standIn.setCoverOpen(true);
			assertEquals(0x10, printer.printerSts());
		} finally {
			// The USB connection is closed first so its queued writes still reach the socket.
			usb.close();
			socket.close();
		}
	}

	@Test
	public void sharedPortAndMultiHandler() throws Exception {
		StandInPrinter other = StandInPrinter.start(0);
		// the connection opened last is the shared port
		WiFiPortConnection last = new WiFiPortConnection("127.0.0.1", other.getPort());
		try {
			// Built without a connection, so its requests go through the shared RequestQueue to
			// last, and other receives them along with CPCL's PRINT.
			ESCPOSPrinter shared = new ESCPOSPrinter();
			shared.printString("shared");
			new CPCLPrinter().printForm();
			received(other, b("shared", "PRINT\r\n"));
			assertEquals(0, shared.printerCheck());
			assertEquals(0, shared.status());

			ESCPOSPrinter multi = new ESCPOSPrinter();
			// The MultiConnector sends this printer's requests to wifi's own queue, so the first
			// StandInPrinter gets them instead of other.
			multi.setMultiHandler(new MultiConnector(wifi));
			multi.printNormal("multi\n");
			multi.openDrawer(0, 25, 250);
			expect("multi\n", ESC, 'p', 0, 25, 250);
			assertEquals(1, multi.drawerSts());
		} finally {
			last.close();
			other.close();
		}
	}

	@Test(timeout = 30000)
	public void sharedPortStatusReadTimesOut() throws Exception {
		// the shared port is a peer that does not answer
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The server accepts the connection but never writes, so no status reply comes.
			WiFiPortConnection last = new WiFiPortConnection("127.0.0.1", silent.getLocalPort());
			try (Socket peer = silent.accept()) {
				CPCLPrinter cpcl = new CPCLPrinter();
				long start = System.currentTimeMillis();
				assertEquals(0, cpcl.printerCheck());
				// printerCheck still returns 0, but only after waiting at least 5 seconds, and
				// status() is then 0.
				assertTrue(System.currentTimeMillis() - start >= 5000);
				assertEquals(0, cpcl.status());
				// the released read leaves the port's next reply to the next read
				peer.getOutputStream().write(0x60);
				ESCPOSPrinter escpos = new ESCPOSPrinter();
				assertEquals(0, escpos.printerCheck());
				// The byte written after the released read stays pending on the port, so the next
				// printer reads it as its status.
				assertEquals(0x60, escpos.status());
			} finally {
				last.close();
			}
		}
	}

	/**
	 * Row 0 has dots 0 to 8 black: dots 0 to 7 fill byte 0 (0xFF) and dot 8 is the high bit of
	 * byte 1 (0x80); row 1 is white, which gives ROWS.
	 */
	private Bitmap image() {
		Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		for (int x = 0; x < 9; x++) bitmap.setPixel(x, 0, Color.BLACK);
		return bitmap;
	}

	/**
	 * The same image saved as PNG, so the file and Bitmap paths expect the same rows.
	 */
	private File imageFile() throws Exception {
		File file = tmp.newFile();
		try (OutputStream os = new FileOutputStream(file)) {
			image().compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		return file;
	}

	private static UsbDevice usbPrinter() {
		UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
		// 0x81 has the direction bit set (IN) and 0x02 is OUT; USBPortConnection picks the two
		// bulk endpoints by type and direction.
		printer.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration config = new UsbConfiguration(1, "config", 0, 0);
		config.setInterfaces(new Parcelable[] { printer });
		return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "maker", "printer", "1.0",
				new UsbConfiguration[] { config }, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
	}

	/** Copies in to out, or to the USB shadow's incoming data, on a thread. */
	private static void pump(InputStream in, OutputStream out, ShadowUsbDeviceConnection usb) {
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[1024];
			try {
				// Stops when a read gives 0 or -1; a socket closed by the test ends the thread
				// through the catch.
				for (int n; (n = in.read(buffer)) > 0;) {
					if (out != null) out.write(buffer, 0, n);
					else usb.writeIncomingData(Arrays.copyOf(buffer, n));
				}
			} catch (Exception e) {
				// the test closed its side
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private void expect(Object... parts) throws Exception {
		expected.writeBytes(b(parts));
		// Compares everything received since setUp, not only the bytes just added.
		received(standIn, expected.toByteArray());
	}

	/** Waits until the stand-in has as many bytes as want, then compares them all. */
	private static void received(StandInPrinter printer, byte[] want) throws Exception {
		byte[] got = printer.getReceived();
		// Polls up to 100 times at 50 ms, about 5 seconds, until enough bytes have come; extra
		// bytes still fail, since the hex strings then differ in length.
		for (int i = 0; i < 100 && got.length < want.length; i++) {
			Thread.sleep(50);
			got = printer.getReceived();
		}
		assertEquals(HexFormat.of().formatHex(want), HexFormat.of().formatHex(got));
	}

	private static byte[] b(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			// A char such as '1' writes 0x31, while any other Number, the byte constants included,
			// writes its low 8 bits, so 1 writes 0x01.
			if (part instanceof byte[]) out.writeBytes((byte[]) part);
			else if (part instanceof String) out.writeBytes(((String) part).getBytes(StandardCharsets.ISO_8859_1));
			else if (part instanceof Character) out.write((Character) part);
			else out.write(((Number) part).intValue());
		}
		return out.toByteArray();
	}
}
