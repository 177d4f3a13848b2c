import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import standin.StandInPrinter;

/**
 * Test helpers: the shipped jpos.xml pointed at a port of this machine, and Swing windows driven
 * on the event thread.
 */
final class Samples {
	/** Writes a copy of ./jpos.xml on the given port and makes the JavaPOS loader read it. */
	static String useJposXml(int port) throws Exception {
		File xml = File.createTempFile("jpos", ".xml");
		xml.deleteOnExit();
		Files.writeString(xml.toPath(), Files.readString(Path.of("jpos.xml")).replace("127.0.0.1:9100", "127.0.0.1:" + port));
		System.setProperty("jpos.config.populatorFile", xml.getPath());
		return xml.getPath();
	}

	/** Waits until the printer has got the text since byte from, and returns it all. */
	static String received(StandInPrinter printer, int from, String until) throws InterruptedException {
		String got = "";
		for (int i = 0; i < 200 && !got.contains(until); i++) {
			Thread.sleep(50);
			got = printer.receivedSince(from);
		}
		return got;
	}

	static <T> T edt(Callable<T> task) throws Exception {
		FutureTask<T> f = new FutureTask<>(task);
		SwingUtilities.invokeLater(f);
		return f.get(60, TimeUnit.SECONDS);
	}

	static Component find(Container c, Predicate<Component> p) {
		for (Component k : c.getComponents()) {
			if (p.test(k))
				return k;
			Component in = k instanceof Container ? find((Container) k, p) : null;
			if (in != null)
				return in;
		}
		return null;
	}

	/** Presses the button with this text on the event thread. */
	static void click(Container c, String text) throws Exception {
		AbstractButton b = (AbstractButton) find(c, k -> k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()));
		edt(() -> {
			b.doClick();
			return null;
		});
	}

	/** Closes the open message dialog, if any, and returns its message. */
	static String dialog() throws Exception {
		return edt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isVisible()) {
					JOptionPane pane = (JOptionPane) find(w, k -> k instanceof JOptionPane);
					w.dispose();
					return (String) pane.getMessage();
				}
			return null;
		});
	}

	private Samples() {
	}
}
