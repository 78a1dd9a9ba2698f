/*
 * Runs Main.main in the same process with System.out sent to a buffer, and checks the printed
 * usage text and the version.
 */
package splg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MainTest {

	/** Runs Main with the arguments and returns what it printed. */
	static String run(String... args) throws Exception {
		final var out = new ByteArrayOutputStream();
		final var old = System.out;
		// Output is redirected before main runs and restored in finally, so even if main throws,
		// later tests get the real System.out back.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			Main.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void helpPrintsTheUsage() throws Exception {
		final var usage = run();
		assertTrue(usage.startsWith("splg-grouper.jar <cmd>"), usage);
		assertTrue(usage.contains("service <licfile> <defdir/file> <sldir/file>"), usage);
		// With no arguments and with "help", Main must print exactly the same usage text.
		assertEquals(usage, run("help"));
	}

	@Test
	void versionPrintsThePomVersion() throws Exception {
		// Surefire hands the pom's version on as project.version.
		assertEquals(System.getProperty("project.version") + System.lineSeparator(), run("version"));
	}
}
