/*
 * Runs the ReceiptTest and installJars console programs, each in a fresh JVM that uses this JVM's
 * java binary and class path, and checks their exit codes and what they leave behind. The receipt
 * test points the JavaPOS config at a StandInPrinter and checks the bytes it receives. The install
 * test builds a temporary tree of jar files and checks that each one lands in jre/lib/ext byte for
 * byte.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import standin.StandInPrinter;

/** ReceiptTest and installJars, each run as its own program. */
public class ConsoleProgramsTest {
	private static int run(File dir, String... args) throws Exception {
		// The first three slots hold the java binary, -cp and the class path, and the caller's
		// arguments follow, so two arguments give a five-entry command.
		String[] cmd = new String[args.length + 3];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		System.arraycopy(args, 0, cmd, 3, args.length);
		Process p = new ProcessBuilder(cmd).directory(dir).inheritIO().start();
		// waitFor returns false on timeout, which fails the test here instead of letting exitValue
		// throw on a process that is still running.
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		return p.exitValue();
	}

	@Test
	public void receiptTestPrintsOneReceipt() throws Exception {
		try (StandInPrinter printer = StandInPrinter.start(0)) {
			String xml = Samples.useJposXml(printer.getPort());
			// The child does not see this JVM's system properties, so the config file path is
			// passed as a JVM option placed before the main class name.
			assertEquals(0, run(new File("."), "-Djpos.config.populatorFile=" + xml, "ReceiptTest"));
			// Polls from byte 0 for up to 200 × 50 ms, stopping once the cut sequence has arrived.
			String out = Samples.received(printer, 0, "\u001dV");
			assertTrue(out, out.contains("\u001d/") && out.contains("Chicken") && out.contains("\u001dk"));
		}
	}

	/** Runs installJars with java.home pointing elsewhere (a JVM won't start on a java.home with lib/ext). */
	public static class InstallInto {
		public static void main(String[] args) {
			// installJars is called after java.home is set, so it resolves lib/ext under the
			// directory given as the first argument.
			System.setProperty("java.home", args[0]);
			installJars.main(new String[0]);
		}
	}

	@Test
	public void installJarsCopiesTheListedJars() throws Exception {
		Path dir = Files.createTempDirectory("installJars");
		Path ext = Files.createDirectories(dir.resolve("jre/lib/ext"));
		String[] jars = { "sewoojpos.jar", "jcl.jar", "jpos18.jar", "jpos18-controls.jar", "xerces.jar", "xercesImpl.jar", "jai_core.jar", "jai_codec.jar" };
		for (String jar : jars)
			Files.writeString(dir.resolve(jar), (jar + "\n").repeat(150));
		// The working directory is the temp dir, where the jars were written.
		assertEquals(0, run(dir.toFile(), InstallInto.class.getName(), dir.resolve("jre").toString()));
		for (String jar : jars)
			assertArrayEquals(jar, Files.readAllBytes(dir.resolve(jar)), Files.readAllBytes(ext.resolve(jar)));
	}
}
