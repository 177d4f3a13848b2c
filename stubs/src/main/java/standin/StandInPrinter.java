/*
 * Test support for the stand-in printer (stubs/standin_printer.py, packed in this jar), not part of
 * the product: starts the stand-in as a python3 process, sets its state and reads what it received.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StandInPrinter implements AutoCloseable {
	private final Process process;
	private final File script;
	private final File out;
	private final String[] links;
	private int port;

	/** Starts the stand-in on 127.0.0.1:port (0 = any free) with pseudo-terminals linked at links; waits until it is ready. */
	public static StandInPrinter start(int port, String... links) throws IOException {
		return new StandInPrinter(port, links);
	}

	private StandInPrinter(int port, String[] links) throws IOException {
		this.links = links;
		script = File.createTempFile("standin_printer", ".py");
		out = File.createTempFile("standin_printer", ".out");
		try (InputStream in = StandInPrinter.class.getResourceAsStream("/standin/standin_printer.py")) {
			Files.copy(in, script.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		List<String> cmd = new ArrayList<>(List.of("python3", script.getPath(), "--port", String.valueOf(port), "--out", out.getPath()));
		for (String link : links) {
			cmd.add("--link");
			cmd.add(link);
		}
		process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if (line == null || !line.startsWith("READY port=")) {
			close();
			throw new IOException("stand-in printer did not start: " + line);
		}
		this.port = Integer.parseInt(line.substring("READY port=".length()).trim());
	}

	public int getPort() {
		return port;
	}

	/** All bytes received so far, from TCP and the pseudo-terminals. */
	public byte[] getReceived() {
		control("");
		try {
			return Files.readAllBytes(out.toPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The bytes received since the first from of them, as ISO-8859-1 text. */
	public String receivedSince(int from) {
		byte[] all = getReceived();
		return new String(all, from, all.length - from, StandardCharsets.ISO_8859_1);
	}

	public void setCoverOpen(boolean open) {
		control("cover=" + (open ? 1 : 0));
	}

	public void setPaperEnd(boolean end) {
		control("paperend=" + (end ? 1 : 0));
	}

	public void setPaperNearEnd(boolean nearEnd) {
		control("nearend=" + (nearEnd ? 1 : 0));
	}

	public boolean isDrawerOpen() {
		return value("drawer") == 1;
	}

	/** How many drawer kick-out pulses (ESC p) the stand-in has received. */
	public int getDrawerKicks() {
		return value("kicks");
	}

	/** Kills the stand-in and removes its links. */
	@Override
	public void close() {
		process.destroy();
		try {
			if (!process.waitFor(5, TimeUnit.SECONDS)) {
				process.destroyForcibly().waitFor();
			}
			for (String link : links) {
				Path path = Paths.get(link);
				if (Files.isSymbolicLink(path)) {
					Files.delete(path);
				}
			}
		} catch (InterruptedException | IOException e) {
			Thread.currentThread().interrupt();
		}
		script.delete();
		out.delete();
	}

	private int value(String key) {
		for (String word : control("").split(" ")) {
			if (word.startsWith(key + "=")) {
				return Integer.parseInt(word.substring(key.length() + 1).trim());
			}
		}
		throw new IllegalStateException("no " + key + " in the stand-in's state");
	}

	/** Sends one control line ("k=v ...") and returns the state line of the reply. */
	private String control(String command) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			OutputStream os = socket.getOutputStream();
			os.write(("STANDIN-CTL " + command + "\n").getBytes(StandardCharsets.US_ASCII));
			os.flush();
			return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
		} catch (IOException e) {
			throw new IllegalStateException("stand-in printer not reachable", e);
		}
	}
}
