/*
 * Exercises JNativeSharedPort's reference counters and the JNativeCommonPort they hand out over
 * four port names: a SOCKET:host:port string and three /dev paths given to the StandInPrinter at
 * start. The device paths embed this process's pid, so concurrent runs pick different names. Each
 * test looks up a counter through the singleton, checks out a port, uses it, then returns it with
 * deleteReference. Together the tests cover printing, status codes, the drawer command bytes,
 * concurrent status polls, a counter lookup racing a check-out, and the failure codes.
 */
package com.dravalor.jpos.JNativePort;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInPrinter;

/**
 * The four Linux port backends and their JNI libraries, against the stand-in printer: over TCP and
 * over its pseudo-terminals linked under /dev.
 */
public class LinuxPortTest {
	private static final long PID = ProcessHandle.current().pid();
	/**
	 * SERIAL2 is used only for the malformed-settings case in failuresThrowTheirCodes.
	 */
	private static final String SERIAL = "/dev/ttyS" + PID, SERIAL2 = "/dev/ttyS" + PID + "x";
	private static final String USB = "/dev/usb/lp" + PID, PARALLEL = "/dev/parport" + PID;
	private static StandInPrinter printer;

	@BeforeClass
	public static void startPrinter() throws Exception {
		printer = StandInPrinter.start(0, SERIAL, SERIAL2, USB, PARALLEL);
	}

	@AfterClass
	public static void stopPrinter() {
		printer.close();
	}

	/**
	 * Looking up the same name and settings twice must return the same counter object, as
	 * checkOutAndCounterRequestOnOnePortBothComplete asserts.
	 */
	private static JNativeCommonPortReferenceCounter counter(String name, String settings) throws JNativeSharedPortException {
		return JNativeSharedPort.getInstance().getJNativeCommonPortReferenceCounter(name, settings);
	}

	private static String ethernet() {
		return "SOCKET:127.0.0.1:" + printer.getPort();
	}

	@Test
	public void eachBackendPrintsAndReadsStatus() throws Exception {
		// Only the serial port takes settings; the other three use an empty settings string.
		String[][] ports = { { ethernet(), "" }, { SERIAL, "19200,N,8,1" }, { USB, "" }, { PARALLEL, "" } };
		for (String[] name : ports) {
			JNativeCommonPortReferenceCounter counter = counter(name[0], name[1]);
			JNativeCommonPort port = counter.checkOut();
			assertEquals(0, port.claim(1000, true));
			byte[] data = ("receipt via " + name[0] + "\n").getBytes(StandardCharsets.US_ASCII);
			// writeData returns the number of bytes written, so a full write equals data.length.
			assertEquals(data.length, port.writeData(data, data.length, 10));
			assertTrue(port.WaitForCompletePrinting(5000));
			// A status of 0 means none of the cover, paper-end or near-end flags is set.
			assertEquals(0, port.getPrinterStatus(10));
			byte[] all = printer.getReceived();
			// The printer's bytes accumulate across backends and tests, so only containment of
			// this backend's line is checked.
			assertTrue(name[0], new String(all, StandardCharsets.US_ASCII).contains(new String(data, StandardCharsets.US_ASCII)));
			port.release();
			// release undoes claim, and deleteReference then gives the checked-out port back to
			// its counter.
			counter.deleteReference(port);
		}
	}

	@Test
	public void statusCodesAndDrawer() throws Exception {
		JNativeCommonPortReferenceCounter counter = counter(SERIAL, "19200,N,8,1");
		JNativeCommonPort port = counter.checkOut();
		try {
			printer.setCoverOpen(true);
			// Per these assertions, each flag set alone gives its own code: cover open 1, paper
			// end 2, near end 16, and none 0.
			assertEquals(1, port.getPrinterStatus(10));
			printer.setCoverOpen(false);
			printer.setPaperEnd(true);
			assertEquals(2, port.getPrinterStatus(10));
			printer.setPaperEnd(false);
			printer.setPaperNearEnd(true);
			assertEquals(16, port.getPrinterStatus(10));
			printer.setPaperNearEnd(false);
			assertEquals(0, port.getPrinterStatus(10));

			assertEquals(0, port.getCashDrawerStatus(10));
			int kicks = printer.getDrawerKicks();
			assertEquals(0, port.OpenDrawer(5, 100, 200));
			assertEquals(kicks + 1, printer.getDrawerKicks());
			byte[] all = printer.getReceived();
			// The last two bytes are the on and off times halved: 100 becomes 50 and 200 becomes
			// 100.
			assertArrayEquals(new byte[] { 0x1B, 'p', 1, 50, 100 }, Arrays.copyOfRange(all, all.length - 5, all.length));
			assertEquals(1, port.getCashDrawerStatus(10));
			assertEquals(0, port.WaitForUntilDrawerClose(true));
			assertFalse(printer.isDrawerOpen());
		} finally {
			// The reference is returned even when an assertion fails, so the port is not left
			// checked out for other tests.
			counter.deleteReference(port);
		}
	}

	@Test
	public void concurrentPollsKeepTheirReplies() throws Exception {
		JNativeCommonPortReferenceCounter counter = counter(ethernet(), "");
		JNativeCommonPort port = counter.checkOut();
		printer.setCoverOpen(true);
		int[] wrong = new int[1];
		// Two threads each poll 100 times while the cover is open, so every reply must be 1. Any
		// other status or any exception counts as wrong.
		Runnable poll = () -> {
			for (int i = 0; i < 100; i++) {
				try {
					if (port.getPrinterStatus(10) != 1) {
						wrong[0]++;
					}
				} catch (JNativeSharedPortException e) {
					wrong[0]++;
				}
			}
		};
		Thread other = new Thread(poll);
		other.start();
		poll.run();
		other.join();
		// The cover flag is cleared so that later tests start with no status bits set.
		printer.setCoverOpen(false);
		counter.deleteReference(port);
		assertEquals(0, wrong[0]);
	}

	/**
	 * The timeout turns a deadlock between the check-out and the counter lookup into a test
	 * failure.
	 */
	@Test(timeout = 10000)
	public void checkOutAndCounterRequestOnOnePortBothComplete() throws Exception {
		JNativeCommonPortReferenceCounter counter = counter(USB, "");
		JNativeCommonPort[] port = new JNativeCommonPort[1];
		Thread checkOut = new Thread(() -> {
			try {
				port[0] = counter.checkOut();
			} catch (JNativeSharedPortException e) {
			}
		});
		// A request for the counter holds the singleton's monitor while the check-out starts.
		synchronized (JNativeSharedPort.getInstance()) {
			checkOut.start();
			// Spins until the check-out thread blocks on a monitor, or ends, while this thread
			// still holds the singleton.
			while (checkOut.isAlive() && checkOut.getState() != Thread.State.BLOCKED) {
				Thread.sleep(1);
			}
			// This thread already holds the singleton's monitor, so the lookup re-enters it and
			// must return the counter it returned before.
			assertSame(counter, counter(USB, ""));
		}
		// Leaving the synchronized block frees the monitor, so the check-out can finish.
		checkOut.join();
		assertNotNull(port[0]);
		counter.deleteReference(port[0]);
	}

	@Test
	public void failuresThrowTheirCodes() throws Exception {
		int closedPort;
		// Binding port 0 and closing at once yields a local port with nothing listening, so
		// connecting to it fails.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		// The three cases are a refused TCP connection, a serial path that does not exist, and a
		// baud field that is not a number.
		String[][] cases = { { "SOCKET:127.0.0.1:" + closedPort, "" }, { SERIAL + "none", "" }, { SERIAL2, "fast,N,8,1" } };
		int[] codes = { JNativeSharedPortException.CAN_NOT_OPEN_DEVICE, JNativeSharedPortException.CAN_NOT_OPEN_DEVICE,
				JNativeSharedPortException.PORT_SETTINGS_MALFORMED };
		for (int i = 0; i < cases.length; i++) {
			try {
				counter(cases[i][0], cases[i][1]).checkOut();
				fail(cases[i][0]);
			} catch (JNativeSharedPortException e) {
				assertEquals(cases[i][0], codes[i], e.getExceptionType());
			}
		}
		JNativeCommonPortReferenceCounter counter = counter(USB, "");
		JNativeCommonPort port = counter.checkOut();
		counter.deleteReference(port);
		// Once its only reference is deleted the port counts as not opened, so a further write
		// must throw PORT_NOT_OPENED.
		try {
			port.writeData(new byte[] { 'x' }, 1, 10);
			fail("write after close");
		} catch (JNativeSharedPortException e) {
			assertEquals(JNativeSharedPortException.PORT_NOT_OPENED, e.getExceptionType());
		}
	}
}
