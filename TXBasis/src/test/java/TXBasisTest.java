/*
 * Runs the TXBasis program in a separate JVM and plays it through a panel file of key and input
 * lines, checking the lines it prints. panel rewrites that file, start launches the child and
 * reads its merged output, warte consumes lines up to an expected one, and stop kills the child
 * after each test. Since warte skips every line before its match, each expected line must come
 * later in the output than the one before it.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Starts TXBasis as a child process on the stand-in stubs/javafish50.c and plays its panel. */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TXBasisTest {

	/**
	 * The environment variable must be set; otherwise Path.of gets null and the class fails to
	 * initialize.
	 */
	static final Path PANEL = Path.of(System.getenv("JAVAFISH_PANEL"));
	Process p;
	BufferedReader aus;

	void panel(final String... zeilen) throws Exception {
		Files.createDirectories(PANEL.getParent());
		// Writes a sibling file and renames it atomically, so the panel is swapped in one step and
		// never read half-written; no arguments leave an empty panel.
		final Path neu = Path.of(PANEL + ".neu");
		Files.write(neu, List.of(zeilen));
		Files.move(neu, PANEL, StandardCopyOption.ATOMIC_MOVE);
	}

	void start() throws Exception {
		// Reuses this JVM's binary, library path and class path, so the child finds the same
		// classes and native library; merged stderr lets warte also see exception text.
		p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-cp", System.getProperty("java.class.path"), "TXBasis").redirectErrorStream(true).start();
		aus = new BufferedReader(new InputStreamReader(p.getInputStream()));
	}

	@AfterEach
	void stop() {
		p.destroyForcibly();
	}

	/** Reads the output up to the given line and returns the time it came. */
	long warte(final String zeile) throws Exception {
		// readLine returns null at end of output, which fails assertNotNull, so a missing line
		// ends the test instead of looping.
		for (String l = aus.readLine(); !zeile.equals(l); l = aus.readLine())
			assertNotNull(l, "no line " + zeile);
		return System.currentTimeMillis();
	}

	@Test
	void drivesAndBlinksUntilEsc() throws Exception {
		panel("KEY38 1");
		start();
		warte("Action gestartet - Ende mit ESC");
		warte("FishFace-Version : 5.1.3.0");
		warte("Main M1 Left 512");
		warte("Main M2 Left 512");
		panel("KEY37 1", "KEY38 1");
		warte("Main M2 Left 320");
		panel("KEY37 1");
		warte("Main M2 Right 512");
		panel("KEY39 1");
		warte("Main M1 Right 512");
		warte("Main M2 Left 512");
		panel("KEY40 1");
		warte("Main M2 Right 512");
		panel();
		warte("Main M1 Off 0");
		warte("Main M2 Off 0");
		final long an = warte("Main O7 500");
		warte("Main O8 500");
		warte("Main O6 0");
		assertTrue(System.currentTimeMillis() - an >= 150);
		panel("ESC 1");
		warte("--- FINITO ---");
		assertEquals(0, p.waitFor());
	}

	@Test
	void noController() throws Exception {
		Files.deleteIfExists(PANEL);
		start();
		warte("soldadex.roboTX.FishFaceException: ControllerProblem.OpenController");
		warte("--- FINITO ---");
		assertEquals(0, p.waitFor());
	}
}
