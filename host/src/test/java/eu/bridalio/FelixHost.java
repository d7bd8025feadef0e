package eu.bridalio;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The host laid out in host/target/felix, started as the README does ("java -jar bin/felix.jar" in
 * its folder), in a copy of its own, once for the tests that need it.
 */
public final class FelixHost {

	/**
	 * The one host shared by all tests of this JVM; get and fresh guard it with the class lock.
	 */
	private static FelixHost running;

	private final File dir;
	private final Process process;

	public static synchronized FelixHost get() throws Exception {
		if (running == null) {
			running = new FelixHost();
		}
		return running;
	}

	/** Stops a running host and starts a new one. */
	public static synchronized FelixHost fresh() throws Exception {
		if (running != null) {
			running.stop();
		}
		return get();
	}

	private FelixHost() throws Exception {
		File layout = new File(System.getProperty("felix.dir"));
		// The copy sits beside the layout in felix-test and is cleared first, so no stored
		// password or log from an earlier run carries over.
		dir = new File(layout.getParentFile(), "felix-test");
		deleteTree(dir.toPath());
		copyTree(layout.toPath(), dir.toPath());
		// tmp must exist before start, since the host's java.io.tmpdir points there, relative to
		// its folder, and the servlet log is written into it.
		new File(dir, "tmp").mkdirs();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "-Djava.io.tmpdir=tmp", "-jar", "bin/felix.jar").directory(dir)
				.redirectErrorStream(true).redirectOutput(new File(dir, "felix.out")).start();
		// The hook ends the host if the test JVM exits without calling stop.
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		waitFor(() -> servletLog().contains("is started") && output().contains("XLET >>> XLET_READY"),
				"the SRET bundle to start and the Xlet stand-in to send its configuration");
	}

	/** Stops the host as Ctrl-C does; the next get() starts a new one. */
	public synchronized void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
		// running is cleared under the class lock, the same one get and fresh hold.
		synchronized (FelixHost.class) {
			running = null;
		}
	}

	/** Waits until the host's output, from the offset on, holds the text; returns the output from the offset. */
	public String awaitOutput(int offset, String text) throws InterruptedException {
		waitFor(() -> output().indexOf(text, offset) >= 0, "\"" + text + "\" in the host's output");
		return output().substring(offset);
	}

	/** What the host printed: the Xlet stand-in and the AAA client example print there. */
	public String output() {
		return read(new File(dir, "felix.out"));
	}

	public String servletLog() {
		return read(new File(dir, "tmp/s_sret_stdout.log"));
	}

	public File file(String path) {
		return new File(dir, path);
	}

	public static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		// Polls every 100 ms for up to 60 s; fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 60_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	private static String read(File file) {
		try {
			// A file not yet written reads as empty, so waiting callers see "not yet" rather than
			// an error.
			return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void deleteTree(Path root) throws IOException {
		if (Files.exists(root)) {
			try (Stream<Path> paths = Files.walk(root)) {
				// Reverse order deletes entries before the folders holding them; the results of
				// delete are ignored.
				paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	private static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			// The walk yields a folder before its contents, so copying a folder creates it empty
			// before its files are copied in.
			for (Path p : (Iterable<Path>) paths::iterator) {
				Files.copy(p, to.resolve(from.relativize(p)), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
