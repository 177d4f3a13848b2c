package com.dravalor.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import jpos.CashDrawer;
import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

import org.junit.After;
import org.junit.Test;

/** The printer and drawer services, driven through the JavaPOS controls as applications do. */
public class POSPrinterServiceTest {
	private static final String ESC = "\u001b";

	private final POSPrinter printer = new POSPrinter();
	private final CashDrawer drawer = new CashDrawer();

	static {
		PrinterFixture.PRINTER.getPort();
	}

	@After
	public void closeAll() throws Exception {
		PrinterFixture.PRINTER.setCoverOpen(false);
		PrinterFixture.PRINTER.setPaperEnd(false);
		PrinterFixture.PRINTER.setPaperNearEnd(false);
		// The services share one JposSettings, so the next open sees the status last polled here.
		for (int i = 0; i < 100 && printer.getState() != JposConst.JPOS_S_CLOSED && printer.getDeviceEnabled()
				&& (printer.getCoverOpen() || printer.getRecEmpty()); i++)
			Thread.sleep(50);
		if (drawer.getState() != JposConst.JPOS_S_CLOSED)
			drawer.close();
		if (printer.getState() != JposConst.JPOS_S_CLOSED)
			printer.close();
	}

	private POSPrinter ready(String name) throws JposException {
		printer.open(name);
		printer.claim(1000);
		printer.setDeviceEnabled(true);
		return printer;
	}

	/** Waits until the stand-in has received text holding every part, in order. */
	static String awaitReceived(int from, String... parts) throws InterruptedException {
		String got = "";
		for (int i = 0; i < 100; i++) {
			got = PrinterFixture.PRINTER.receivedSince(from);
			int at = 0;
			for (String part : parts)
				at = at < 0 ? -1 : got.indexOf(part, at);
			if (at >= 0)
				return got;
			Thread.sleep(50);
		}
		fail("the printer did not receive " + String.join(" | ", parts) + " in " + got);
		return got;
	}

	@Test
	public void printerAndDrawerOpenClaimEnableOnOnePort() throws Exception {
		ready("POSPrinter");
		assertTrue(printer.getClaimed());
		drawer.open("CashDrawer");
		drawer.claim(1000);
		drawer.setDeviceEnabled(true);
		assertTrue(drawer.getDeviceEnabled());
		drawer.setDeviceEnabled(false);
		drawer.release();
		drawer.close();
		int from = PrinterFixture.receivedCount();
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "still printing\n");
		awaitReceived(from, "still printing\n");
		printer.setDeviceEnabled(false);
		printer.release();
		assertFalse(printer.getClaimed());
		printer.close();
	}

	/** True while a status or event thread of any service is still alive. */
	private static boolean controlThreadsAlive() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().matches("com\\.dravalor\\.jpos\\.(Cash)?(Status|Event)Control"))
					return true;
		return false;
	}

	private void kickDrawer() throws Exception {
		// The services open the drawer only once a status poll has seen it closed.
		for (int i = 0; i < 100 && PrinterFixture.PRINTER.isDrawerOpen(); i++)
			Thread.sleep(50);
		Thread.sleep(500);
		int kicks = PrinterFixture.PRINTER.getDrawerKicks();
		drawer.openDrawer();
		for (int i = 0; i < 100 && PrinterFixture.PRINTER.getDrawerKicks() == kicks; i++)
			Thread.sleep(50);
		assertEquals(kicks + 1, PrinterFixture.PRINTER.getDrawerKicks());
		drawer.waitForDrawerClose(1000, 0, 0, 0);
	}

	@Test
	public void drawerOpenedFirstThenPrinterEachKeepItsOwnState() throws Exception {
		drawer.open("CashDrawer");
		drawer.claim(1000);
		drawer.setDeviceEnabled(true);
		ready("POSPrinter");
		assertTrue(printer.getClaimed());
		assertTrue(printer.getDeviceEnabled());
		int from = PrinterFixture.receivedCount();
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "second opened\n");
		printer.printBitmap(POSPrinterConst.PTR_S_RECEIPT, bitmapFile(), POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_LEFT);
		awaitReceived(from, "second opened\n", "\u001dv0");
		printer.setDeviceEnabled(false);
		drawer.setDeviceEnabled(false);
		assertFalse(drawer.getDeviceEnabled());
		drawer.close();
		printer.release();
		printer.close();
		assertFalse(controlThreadsAlive());
		ready("POSPrinter");
		from = PrinterFixture.receivedCount();
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "reopened\n");
		awaitReceived(from, "reopened\n");
	}

	@Test
	public void printerOpenedFirstClosesWhileEnabledAndDrawerGoesOn() throws Exception {
		printer.open("POSPrinter");
		drawer.open("CashDrawer");
		printer.claim(1000);
		printer.setDeviceEnabled(true);
		drawer.claim(1000);
		drawer.setDeviceEnabled(true);
		kickDrawer();
		drawer.setDeviceEnabled(false);
		assertFalse(drawer.getDeviceEnabled());
		drawer.setDeviceEnabled(true);
		printer.close();
		kickDrawer();
		drawer.close();
		assertFalse(controlThreadsAlive());
	}

	@Test
	public void unclaimedPrinterRefusesToPrint() throws Exception {
		printer.open("POSPrinter");
		try {
			printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "x\n");
			fail();
		} catch (JposException e) {
			assertEquals(JposConst.JPOS_E_NOTCLAIMED, e.getErrorCode());
		}
	}

	@Test
	public void printNormalTurnsEscapesIntoPrinterCommands() throws Exception {
		ready("POSPrinter");
		assertEquals(42, printer.getRecLineChars());
		int from = PrinterFixture.receivedCount();
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESC + "|cA" + ESC + "|bC" + "Bold centre\n" + ESC + "|4C" + "Big\n");
		awaitReceived(from, ESC + "a1", ESC + "E1", "Bold centre\n", ESC + "!p", "Big\n");
	}

	@Test
	public void dotPrinterPrintsThirtyThreeColumns() throws Exception {
		ready("DotPrinter");
		assertEquals(33, printer.getRecLineChars());
		int from = PrinterFixture.receivedCount();
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Dot line\n");
		awaitReceived(from, ESC + "r0", "Dot line\n");
	}

	@Test
	public void invalidEscapeSequenceIsRejected() throws Exception {
		ready("POSPrinter");
		try {
			printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESC + "|zzZ\n");
			fail();
		} catch (JposException e) {
			assertEquals(109, e.getErrorCode());
		}
	}

	static String bitmapFile() throws Exception {
		BufferedImage image = new BufferedImage(64, 16, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 64, 16);
		g.setColor(Color.BLACK);
		g.fillRect(8, 4, 48, 8);
		g.dispose();
		File file = File.createTempFile("logo", ".bmp");
		file.deleteOnExit();
		ImageIO.write(image, "bmp", file);
		return file.getPath();
	}

	@Test
	public void bitmapsPrintDirectlyAndAsRegisteredBitmap() throws Exception {
		ready("POSPrinter");
		String bmp = bitmapFile();
		int from = PrinterFixture.receivedCount();
		printer.printBitmap(POSPrinterConst.PTR_S_RECEIPT, bmp, POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_CENTER);
		awaitReceived(from, ESC + "a1", "\u001dv0");
		printer.setBitmap(1, POSPrinterConst.PTR_S_RECEIPT, bmp, POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_LEFT);
		from = PrinterFixture.receivedCount();
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESC + "|1B");
		awaitReceived(from, "\u001d/");
		printer.setLogo(POSPrinterConst.PTR_L_TOP, "TOP LOGO\n");
		from = PrinterFixture.receivedCount();
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESC + "|tL" + "after logo\n");
		awaitReceived(from, "TOP LOGO\n", "after logo\n");
	}

	@Test
	public void dotPrinterPrintsABitmapWhoseImageSizeIsZero() throws Exception {
		ready("DotPrinter");
		String bmp = bitmapFile();
		int from = PrinterFixture.receivedCount();
		printer.printBitmap(POSPrinterConst.PTR_S_RECEIPT, bmp, POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_LEFT);
		String sized = bitmapWithoutPolls(awaitReceived(from, ESC + "*\u0001", ESC + "3\u0018"));
		try (RandomAccessFile f = new RandomAccessFile(bmp, "rw")) {
			f.seek(34);
			f.writeInt(0);
		}
		from = PrinterFixture.receivedCount();
		printer.printBitmap(POSPrinterConst.PTR_S_RECEIPT, bmp, POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_LEFT);
		assertEquals(sized, bitmapWithoutPolls(awaitReceived(from, ESC + "*\u0001", ESC + "3\u0018")));
	}

	/** The bitmap up to its closing line spacing, without the status thread's DLE EOT polls between its writes. */
	private static String bitmapWithoutPolls(String got) {
		return got.substring(0, got.lastIndexOf(ESC + "3\u0018")).replaceAll("\u0010\u0004[\u0001-\u0004]", "");
	}

	@Test
	public void bitmapTagsPrintEitherSlotAmidCodePageText() throws Exception {
		ready("POSPrinter");
		String bmp = bitmapFile();
		printer.setBitmap(1, POSPrinterConst.PTR_S_RECEIPT, bmp, POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_LEFT);
		printer.setBitmap(2, POSPrinterConst.PTR_S_RECEIPT, bmp, POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_CENTER);
		int from = PrinterFixture.receivedCount();
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "caf\u00e9 " + ESC + "|2B" + "end\n");
		awaitReceived(from, "caf\u0082 " + ESC + "a1\u001d/0", "end\n");
		printer.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_TRANSACTION);
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "\u00e9" + ESC + "|1B");
		from = PrinterFixture.receivedCount();
		printer.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_NORMAL);
		awaitReceived(from, "\u001d*", "\u0082" + ESC + "a0\u001d/0");
	}

	private interface Call {
		void run() throws JposException;
	}

	private static void assertError(int code, Call call) {
		try {
			call.run();
			fail("no error " + code);
		} catch (JposException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	@Test
	public void missingBitmapFileIsReported() throws Exception {
		String missing = bitmapFile() + ".missing";
		ready("POSPrinter");
		assertError(JposConst.JPOS_E_NOEXIST, () -> printer.printBitmap(POSPrinterConst.PTR_S_RECEIPT, missing,
				POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_LEFT));
		assertError(JposConst.JPOS_E_NOEXIST, () -> printer.setBitmap(1, POSPrinterConst.PTR_S_RECEIPT, missing,
				POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_LEFT));
		assertError(JposConst.JPOS_E_ILLEGAL, () -> printer.getSlpLineChars());
		printer.close();
		ready("DotPrinter");
		assertError(JposConst.JPOS_E_NOEXIST, () -> printer.printBitmap(POSPrinterConst.PTR_S_RECEIPT, missing,
				POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_LEFT));
	}

	@Test
	public void barCodesOneAndTwoDimensional() throws Exception {
		ready("POSPrinter");
		int from = PrinterFixture.receivedCount();
		printer.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "*12345*", POSPrinterConst.PTR_BCS_Code39, 80, 2,
				POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_BELOW);
		awaitReceived(from, "\u001dk", "12345");
		from = PrinterFixture.receivedCount();
		printer.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "PDF DATA", POSPrinterConst.PTR_BCS_PDF417, 0, 0,
				POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_NONE);
		awaitReceived(from, "PDF DATA");
		from = PrinterFixture.receivedCount();
		printer.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "QR DATA", 203, 0, 0,
				POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_NONE);
		awaitReceived(from, "QR DATA");
		from = PrinterFixture.receivedCount();
		printer.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "*1*", POSPrinterConst.PTR_BCS_Code39, 200, 2,
				POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_BELOW);
		awaitReceived(from, "\u001dh\u00c9", "*1*");
		// bad symbology, unsupported ones (131, MaxiCode), Code 128 digits that do not pair up
		for (int symbology : new int[] { -5, 131, 202, 123 })
			assertError(JposConst.JPOS_E_ILLEGAL, () -> printer.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "12345",
					symbology, 80, 2, POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_NONE));
		// with a double-byte code page the length byte counts the encoded bytes
		printer.setCharacterSet(949);
		from = PrinterFixture.receivedCount();
		printer.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "*\uac00*", POSPrinterConst.PTR_BCS_Code39, 80, 2,
				POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_BELOW);
		awaitReceived(from, "\u001dkE\u0004*\u00b0\u00a1*");
	}

	@Test
	public void transactionHoldsOutputUntilItEnds() throws Exception {
		ready("POSPrinter");
		printer.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_TRANSACTION);
		int from = PrinterFixture.receivedCount();
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "dropped\n");
		printer.clearOutput();
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "held\n");
		printer.cutPaper(100);
		Thread.sleep(300);
		assertFalse(PrinterFixture.PRINTER.receivedSince(from).contains("held"));
		printer.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_NORMAL);
		assertFalse(awaitReceived(from, "held\n", ESC + "m").contains("dropped"));
		printer.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_TRANSACTION);
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "flushed\n");
		from = PrinterFixture.receivedCount();
		Field service = jpos.BaseJposControl.class.getDeclaredField("service");
		service.setAccessible(true);
		((POSPrinterService) service.get(printer)).printTransactionData();
		awaitReceived(from, "flushed\n");
	}

	@Test
	public void asyncPrintReportsOutputCompleteAndStatusChanges() throws Exception {
		List<Integer> outputIds = new CopyOnWriteArrayList<>();
		List<Integer> statuses = new CopyOnWriteArrayList<>();
		printer.addOutputCompleteListener(e -> outputIds.add(e.getOutputID()));
		printer.addStatusUpdateListener(e -> statuses.add(e.getStatus()));
		ready("POSPrinter");
		printer.setAsyncMode(true);
		int from = PrinterFixture.receivedCount();
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "async line\n");
		int id = printer.getOutputID();
		awaitReceived(from, "async line\n");
		for (int i = 0; i < 100 && !outputIds.contains(id); i++)
			Thread.sleep(50);
		assertTrue(outputIds + " lacks " + id, outputIds.contains(id));

		PrinterFixture.PRINTER.setCoverOpen(true);
		for (int i = 0; i < 100 && !statuses.contains(POSPrinterConst.PTR_SUE_COVER_OPEN); i++)
			Thread.sleep(50);
		assertTrue(printer.getCoverOpen());
		PrinterFixture.PRINTER.setCoverOpen(false);
		PrinterFixture.PRINTER.setPaperEnd(true);
		for (int i = 0; i < 100 && !statuses.contains(POSPrinterConst.PTR_SUE_REC_EMPTY); i++)
			Thread.sleep(50);
		assertTrue(printer.getRecEmpty());
		assertTrue(statuses.toString(), statuses.contains(POSPrinterConst.PTR_SUE_COVER_OPEN));
	}

	@Test
	public void cutPaperSendsTheCut() throws Exception {
		ready("POSPrinter");
		int from = PrinterFixture.receivedCount();
		printer.cutPaper(100);
		awaitReceived(from, ESC + "m");
	}

	@Test
	public void drawerOpensAndClosesAgain() throws Exception {
		drawer.open("CashDrawer");
		drawer.claim(1000);
		drawer.setDeviceEnabled(true);
		int kicks = PrinterFixture.PRINTER.getDrawerKicks();
		drawer.openDrawer();
		for (int i = 0; i < 100 && PrinterFixture.PRINTER.getDrawerKicks() == kicks; i++)
			Thread.sleep(50);
		assertEquals(kicks + 1, PrinterFixture.PRINTER.getDrawerKicks());
		for (int i = 0; i < 100 && !drawer.getDrawerOpened(); i++)
			Thread.sleep(20);
		assertTrue(drawer.getDrawerOpened());
		drawer.waitForDrawerClose(1000, 0, 0, 0);
		assertFalse(drawer.getDrawerOpened());
	}

	@Test
	public void drawerBehindThePrinterUsesItsPinAndPulseAndWaits() throws Exception {
		ready("POSPrinter");
		drawer.open("CashDrawer");
		drawer.claim(1000);
		drawer.setDeviceEnabled(true);
		int from = PrinterFixture.receivedCount();
		drawer.openDrawer();
		drawer.waitForDrawerClose(1000, 0, 0, 0);
		assertFalse(drawer.getDrawerOpened());
		// PinNo 2, PulseOnTime and PulseOffTime 100 ms: ESC p 0 with 50 units of 2 ms each.
		assertTrue(PrinterFixture.PRINTER.receivedSince(from).contains(ESC + "p\u0000" + "22"));
	}

	@Test
	public void coverOpenWhenPollingStartsIsReported() throws Exception {
		List<Integer> statuses = new CopyOnWriteArrayList<>();
		printer.addStatusUpdateListener(e -> statuses.add(e.getStatus()));
		PrinterFixture.PRINTER.setCoverOpen(true);
		ready("POSPrinter");
		for (int i = 0; i < 100 && !statuses.contains(POSPrinterConst.PTR_SUE_COVER_OPEN); i++)
			Thread.sleep(20);
		assertTrue(statuses.toString(), statuses.contains(POSPrinterConst.PTR_SUE_COVER_OPEN));
		assertTrue(printer.getCoverOpen());
	}

	@Test
	public void drawerEventControlFiresEveryKindOfEvent() throws Exception {
		List<Object> fired = new CopyOnWriteArrayList<>();
		EventCallbacks callbacks = (EventCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { EventCallbacks.class }, (proxy, method, args) -> args == null ? null : fired.add(args[0]));
		CashEventControl events = new CashEventControl(this, callbacks, 0, true);
		events.startServiceThread();
		events.setStatusUpdateEventQueue(CashDrawerConst.CASH_SUE_DRAWEROPEN);
		events.setErrorEventQueue(JposConst.JPOS_E_FAILURE, 0, JposConst.JPOS_EL_OUTPUT, JposConst.JPOS_ER_RETRY);
		events.setOutputCompleteEventQueue(7);
		for (int i = 0; i < 100 && fired.size() < 3; i++)
			Thread.sleep(20);
		events.stopServiceThread();
		assertEquals(3, fired.size());
		assertTrue(fired.get(0) instanceof StatusUpdateEvent && fired.get(1) instanceof ErrorEvent
				&& fired.get(2) instanceof OutputCompleteEvent);
	}

	@Test
	public void checkHealthFillsItsText() throws Exception {
		ready("POSPrinter");
		printer.checkHealth(JposConst.JPOS_CH_INTERNAL);
		assertEquals("checkHealth (Internal): Successful", printer.getCheckHealthText());
		PrinterFixture.PRINTER.setCoverOpen(true);
		printer.checkHealth(JposConst.JPOS_CH_EXTERNAL);
		assertEquals("checkHealth (External): Failed", printer.getCheckHealthText());
	}

	@Test
	public void settablePropertiesAcceptValidValuesOnly() throws Exception {
		ready("POSPrinter");
		printer.setRecLineChars(56);
		assertEquals(56, printer.getRecLineChars());
		int from = PrinterFixture.receivedCount();
		printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "wide\n");
		awaitReceived(from, ESC + "!G", "wide\n");
		printer.setMapMode(POSPrinterConst.PTR_MM_METRIC);
		assertEquals(POSPrinterConst.PTR_MM_METRIC, printer.getMapMode());
		printer.setCharacterSet(998);
		assertEquals(998, printer.getCharacterSet());
		try {
			printer.setMapMode(99);
			fail();
		} catch (JposException e) {
			assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
		}
		printer.setDeviceEnabled(false);
		try {
			printer.setRecLineChars(42);
			fail();
		} catch (JposException e) {
			assertEquals(JposConst.JPOS_E_DISABLED, e.getErrorCode());
		}
	}
}
