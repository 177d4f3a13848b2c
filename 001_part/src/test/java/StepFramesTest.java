/*
 * Drives the Swing launcher StepMainFrame and the step frames Step1Frame to Step7Frame on the
 * event thread against one StandInPrinter that all tests share. The printer is started once per
 * class, and its port is written into the JavaPOS config that the frames load. For each step,
 * open() builds the frame and asserts that no warning dialog appeared. A button is then clicked,
 * and the printer's bytes are polled from an offset taken beforehand. Finally close() clicks Close
 * and checks that the frame was disposed. Because output accumulates across tests, every check
 * reads from a recorded offset rather than from zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.security.Permission;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInPrinter;

/** The launcher and its seven steps, against the stand-in printer. */
public class StepFramesTest {
	static StandInPrinter printer;

	@BeforeClass
	public static void start() throws Exception {
		printer = StandInPrinter.start(0);
		// This sets the config property in this JVM, so every frame built later reads the
		// rewritten file.
		Samples.useJposXml(printer.getPort());
	}

	@AfterClass
	public static void stop() {
		printer.close();
	}

	/** Opens a step frame: it opens, claims and enables its devices without a warning. */
	private static JFrame open(Callable<JFrame> step) throws Exception {
		JFrame f = Samples.edt(step);
		// Samples.dialog disposes any visible dialog and returns its message, so null means the
		// devices opened without a warning.
		assertNull(Samples.dialog());
		return f;
	}

	private static void close(JFrame f) throws Exception {
		Samples.click(f, "Close");
		// A disposed frame is no longer displayable.
		assertFalse(f.isDisplayable());
	}

	@Test
	public void launcherOpensEachStepAndCloseEndsTheProgram() throws Exception {
		JFrame main = Samples.edt(StepMainFrame::new);
		String[] buttons = { "Print Normal", "Print Bitmap", "Print BarCode", "Asyncronous Print", "Open Drawer",
				"Print and Open Drawer", "Print 2D-Barcode" };
		// Button i must open a visible frame titled "Step i+1 ". The trailing space keeps "Step 1
		// " from matching a longer step number.
		for (int i = 0; i < buttons.length; i++) {
			Samples.click(main, buttons[i]);
			assertNull(Samples.dialog());
			JFrame step = null;
			for (Frame f : Frame.getFrames())
				if (f.isVisible() && f.getTitle().startsWith("Step " + (i + 1) + " "))
					step = (JFrame) f;
			// If no frame matched, step stays null and close throws, which fails the test.
			close(step);
		}
		// All permissions are allowed, but System.exit is turned into a SecurityException, so the
		// test JVM survives and the exit status can be checked.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			Samples.click(main, "Close");
			fail("Close did not end the program");
		} catch (ExecutionException e) {
			// The exception thrown on the event thread reaches this thread through FutureTask.get,
			// wrapped in an ExecutionException whose cause carries the status.
			assertEquals("exit 0", e.getCause().getMessage());
		} finally {
			// The manager is removed even on failure, so later code can exit normally.
			System.setSecurityManager(null);
		}
	}

	private String print(Callable<JFrame> step, String button, String until) throws Exception {
		// Only bytes past this offset belong to this print, because earlier tests have already fed
		// the same printer.
		int from = printer.getReceived().length;
		JFrame f = open(step);
		Samples.click(f, button);
		String out = Samples.received(printer, from, until);
		close(f);
		// The check runs after close(), so the frame is disposed even when the output is wrong.
		assertTrue(out, out.contains(until));
		return out;
	}

	@Test
	public void stepsPrintTheReceipt() throws Exception {
		String cut = "\u001dV";
		String out = print(Step1Frame::new, "Print Normal", cut);
		assertTrue(out.contains("Chicken                             $10.00\n"));
		out = print(Step2Frame::new, "Print Bitmap", cut);
		assertTrue(out.contains("\u001d/") && out.contains("\u001dk") && out.contains("Chicken"));
		out = print(Step3Frame::new, "Print BarCode", cut);
		// The barcode step must send the barcode sequence and its data, but not the sequence that
		// step 2's bitmap print holds.
		assertTrue(out.contains("\u001dk") && out.contains("1234567890") && !out.contains("\u001d/"));
		out = print(Step7Frame::new, "Print 2D-BarCode", cut);
		assertTrue(out.contains("\u001d(k") && out.contains("QRCode Test Center Alignment"));
	}

	@Test
	public void asyncPrintShowsTheOutputId() throws Exception {
		int from = printer.getReceived().length;
		JFrame f = open(Step4Frame::new);
		Samples.click(f, "Asyncronous Print");
		assertTrue(Samples.received(printer, from, "\u001dV").contains("Chicken"));
		JLabel id = (JLabel) Samples.find(f, k -> k instanceof JLabel);
		// The label is updated after printing, so it is polled for up to 100 × 50 ms until it
		// reads "OutputID : " followed by digits.
		for (int i = 0; i < 100 && !id.getText().matches("OutputID : \\d+"); i++)
			Thread.sleep(50);
		assertTrue(id.getText(), id.getText().matches("OutputID : \\d+"));
		close(f);
	}

	/**
	 * Waits up to 5 s for the kick count to move away from kicks, then returns whatever count the
	 * printer reports.
	 */
	private static int kicksAfter(int kicks) throws InterruptedException {
		for (int i = 0; i < 100 && printer.getDrawerKicks() == kicks; i++)
			Thread.sleep(50);
		return printer.getDrawerKicks();
	}

	@Test
	public void stepsOpenTheDrawer() throws Exception {
		// The service's status thread kicks the drawer on its next poll, and only a closed drawer.
		int kicks = printer.getDrawerKicks();
		JFrame f = open(Step5Frame::new);
		Samples.click(f, "Open Drawer");
		assertEquals(kicks + 1, kicksAfter(kicks));
		close(f);
		// Step 6 can only kick a closed drawer, so this waits until the printer reports the first
		// kick's drawer closed again.
		for (int i = 0; i < 100 && printer.isDrawerOpen(); i++)
			Thread.sleep(50);
		int from = printer.getReceived().length;
		f = open(Step6Frame::new);
		Samples.click(f, "Print and Open Drawer");
		assertEquals(kicks + 2, kicksAfter(kicks + 1));
		assertTrue(Samples.received(printer, from, "\u001dV").contains("Chicken"));
		close(f);
	}
}
