import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import javax.swing.JFrame;

import org.junit.Test;

/** A step whose printer can't be reached says so in its warning dialog. */
public class StepWarningTest {
	@Test
	public void unreachablePrinterShowsTheWarning() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Samples.useJposXml(port);
		JFrame f = Samples.edt(Step1Frame::new);
		assertEquals("This device has not been registered, or cannot use.", Samples.dialog());
		Samples.click(f, "Close");
	}
}
