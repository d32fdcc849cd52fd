/*
 * Tests FishFaceTX in-process against a panel file that each test writes to set inputs, keys and
 * sensor values. Every test starts with an empty panel and an opened controller and ends with
 * jxCloseController. spaeter changes the panel or the halt flag from another thread while the test
 * blocks in a wait call, and fehler returns the message of the expected FishFaceException, which
 * names a state and a method, such as "KeinOpen.setMotor" or "ControllerProblem.Finish".
 */
package soldadex.roboTX;

import static java.awt.event.KeyEvent.VK_LEFT;
import static java.awt.event.KeyEvent.VK_UP;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Runs FishFaceTX on the stand-in stubs/javafish50.c; the panel is written by the tests. */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class FishFaceTXTest {

	static final Path PANEL = Path.of(System.getenv("JAVAFISH_PANEL"));
	/**
	 * JUnit makes a new test instance per test method, so each test gets its own FishFaceTX.
	 */
	FishFaceTX tx = new FishFaceTX();

	/**
	 * Atomic rename replaces the whole panel at once; no arguments give an empty panel.
	 */
	static void panel(final String... zeilen) throws Exception {
		Files.createDirectories(PANEL.getParent());
		final Path neu = Path.of(PANEL + ".neu");
		Files.write(neu, List.of(zeilen));
		Files.move(neu, PANEL, StandardCopyOption.ATOMIC_MOVE);
	}

	interface Aktion {
		void los() throws Exception;
	}

	/** Does a after ms milliseconds, in another thread. */
	static void spaeter(final int ms, final Aktion a) {
		new Thread(() -> {
			try {
				Thread.sleep(ms);
				a.los();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
	}

	static String fehler(final Runnable r) {
		return assertThrows(FishFaceException.class, r::run).getMessage();
	}

	@BeforeEach
	void open() throws Exception {
		// Clears inputs and keys left by earlier tests; the panel must exist for openController to
		// succeed, as connect shows by deleting it.
		panel();
		tx.openController("COM3");
	}

	@AfterEach
	void close() {
		tx.jxCloseController();
	}

	@Test
	void connect() throws Exception {
		assertEquals("5.1.3.0", FishFaceTX.Version());
		tx.closeController();
		assertEquals("KeinOpen.getInput", fehler(() -> tx.getInput(Unv.I1)));
		Files.delete(PANEL);
		assertEquals("ControllerProblem.OpenController", fehler(() -> tx.openController("COM3")));
	}

	@Test
	void inputs() throws Exception {
		// I2 at 5 reads false as a digital input but 5 from the analog readers; the Ext2 prefix
		// sets only that controller, so Main I8 stays false and Ext1 I2 reads 0.
		panel("I1 1", "I2 5", "Ext2.I8 1");
		assertTrue(tx.getInput(Unv.I1));
		assertFalse(tx.getInput(Unv.I2));
		assertFalse(tx.getInput(Unv.I8));
		assertTrue(tx.getInput(Ctr.Ext2, Unv.I8));
		assertEquals(5, tx.getAnalog(Unv.I2));
		assertEquals(5, tx.getDistance(Unv.I2));
		assertEquals(5, tx.getTrack(Unv.I2));
		assertEquals(5, tx.getVoltage(Unv.I2));
		assertEquals(0, tx.getVoltage(Ctr.Ext1, Unv.I2));
	}

	@Test
	void lampsAndMotors() {
		tx.setLamp(Out.O1, 500);
		tx.clearCounter(Cnt.C1);
		tx.clearCounter(Cnt.C2);
		tx.setMotor(Mot.M1, Dir.Left);
		tx.speedMotor(Mot.M2, Dir.Right, 128);
		// Over 400 ms M1 must count at least 300 and M2, at speed 128, less than half of that; 50
		// ms after stopping, both counters must be unchanged.
		tx.pause(400);
		tx.setMotor(Mot.M1, Dir.Off);
		tx.speedMotor(Mot.M2, Dir.Off, 128);
		final int c1 = tx.getCounter(Cnt.C1), c2 = tx.getCounter(Cnt.C2);
		assertTrue(c1 >= 300, "C1 " + c1);
		assertTrue(c2 >= 100 && c2 < c1 / 2, "C2 " + c2);
		tx.pause(50);
		assertEquals(c1, tx.getCounter(Cnt.C1));
		assertEquals(c2, tx.getCounter(Cnt.C2));
	}

	@Test
	void countedRuns() {
		// A counted run stops on its own, and the counter shows exactly the requested count.
		tx.startMotor(Mot.M1, Dir.Left, 512, 60);
		assertTrue(tx.waitForMotor(Mot.M1) >= 0);
		assertEquals(60, tx.getCounter(Cnt.C1));
		tx.startRobMotor(Mot.M2, Dir.Right, 256, 30);
		tx.waitForMotors(Mot.M1, Mot.M2);
		assertEquals(30, tx.getCounter(Cnt.C2));
		tx.startMotorSync(Mot.M3, Mot.M4, Dir.Left, Dir.Right, 512, 40, 1);
		assertTrue(tx.areMotorsReady(Mot.M3, Mot.M4) >= 0);
		assertEquals(40, tx.getCounter(Cnt.C3));
		assertEquals(40, tx.getCounter(Cnt.C4));
		// An unreachable count, ended by stopMotor, which returns 0; waitForMotor still returns.
		tx.startMotor(Mot.M1, Dir.Left, 512, 1000000);
		assertEquals(0, tx.stopMotor(Mot.M1));
		assertTrue(tx.waitForMotor(Mot.M1) >= 0);
		tx.clearCounter(Cnt.C1);
		assertEquals(0, tx.getCounter(Cnt.C1));
	}

	@Test
	void waitingAndEnding() throws Exception {
		final int t = tx.GetTickCount();
		tx.pause(100);
		assertTrue(tx.GetTickCount() - t >= 100);
		// finish stays false until the halt flag is set; getKeyState works on an instance that was
		// never opened, and VK_LEFT (37) matches panel key KEY37.
		assertFalse(tx.finish());
		panel("KEY37 1");
		assertTrue(new FishFaceTX().getKeyState(VK_LEFT));
		assertFalse(tx.getKeyState(VK_UP));
		tx.setNotHalt(true);
		assertTrue(tx.getNotHalt());
		assertTrue(tx.finish());
	}

	@Test
	void edges() throws Exception {
		panel("I1 1");
		final int t = tx.GetTickCount();
		// I1 is already high, yet waitForHigh returns only after the rise at 300 ms, and
		// waitForLow only after the fall at 450 ms, so both wait for an edge; waitForInput returns
		// on the level.
		spaeter(150, () -> panel("I1 0"));
		spaeter(300, () -> panel("I1 1"));
		spaeter(450, () -> panel("I1 0"));
		tx.waitForHigh(Unv.I1);
		assertTrue(tx.GetTickCount() - t >= 300);
		tx.waitForLow(Unv.I1);
		assertTrue(tx.GetTickCount() - t >= 450);
		spaeter(100, () -> panel("I1 1"));
		tx.waitForInput(Unv.I1, true);
		assertTrue(tx.getInput(Unv.I1));
	}

	@Test
	void haltAndEscapeEndWaits() throws Exception {
		// Setting the halt flag ends the wait though I1 stays low; after reopening, ESC cuts
		// pause(10000) to under 5 s and the following waitForHigh returns without a rising edge.
		spaeter(100, () -> tx.setNotHalt(true));
		tx.waitForInput(Unv.I1, true);
		tx.openController("COM3");
		spaeter(100, () -> panel("ESC 1"));
		final int t = tx.GetTickCount();
		tx.pause(10000);
		assertTrue(tx.GetTickCount() - t < 5000);
		tx.waitForHigh(Unv.I1);
	}

	@Test
	void finishInput() throws Exception {
		// finish with an input is true when that input is high or ESC is pressed.
		assertFalse(tx.finish(Unv.I1));
		panel("I1 1");
		assertTrue(tx.finish(Unv.I1));
		panel("ESC 1");
		assertTrue(tx.finish(Unv.I1));
	}

	@Test
	void keinOpenAndControllerProblem() {
		// A never-opened instance gives KeinOpen errors. After jxCloseController, waitForMotor,
		// finish(Unv.I1) and closeController report ControllerProblem, while setLamp and finish()
		// report KeinOpen.
		final FishFaceTX neu = new FishFaceTX();
		assertEquals("KeinOpen.setMotor", fehler(() -> neu.setMotor(Mot.M1, Dir.Left)));
		assertEquals("KeinOpen.getInput", fehler(() -> neu.getInput(Unv.I1)));
		assertEquals("KeinOpen.Finish", fehler(neu::finish));
		assertEquals("KeinOpen.Pause", fehler(() -> neu.pause(10)));
		tx.jxCloseController();
		assertEquals("ControllerProblem.waitForMotor", fehler(() -> tx.waitForMotor(Mot.M1)));
		assertEquals("KeinOpen.setLamp", fehler(() -> tx.setLamp(Out.O1, 0)));
		tx.openController("COM3");
		tx.jxCloseController();
		assertEquals("ControllerProblem.Finish", fehler(() -> tx.finish(Unv.I1)));
		assertEquals("KeinOpen.Finish", fehler(tx::finish));
		tx.openController("COM3");
		tx.jxCloseController();
		assertEquals("ControllerProblem.CloseController", fehler(tx::closeController));
	}

	@Test
	void i2c() {
		// Register 5 reads back the 77 written to it; register 6 was never written and reads 0.
		assertEquals(0, tx.i2cwrite((byte) 0x20, 5, 77, (byte) 0));
		assertEquals(77, tx.i2cread((byte) 0x20, 5, (byte) 0));
		assertEquals(0, tx.i2cread((byte) 0x20, 6, (byte) 0));
	}

	@Test
	void gps() throws Exception {
		panel("GPS_SAT 7", "GPS_BREITE 48", "GPS_LAENGE 9", "GPS_ZEIT 1200", "GPS_GESCH 3", "GPS_HOEHE 250");
		// After initGPS each getter returns the panel value with the matching name, in the order
		// written.
		tx.initGPS(10);
		assertArrayEquals(new int[] {7, 48, 9, 1200, 3, 250}, new int[] {tx.getGPSSat(), tx.getGPSBreite(),
				tx.getGPSLaenge(), tx.getGPSZeit(), tx.getGPSGesch(), tx.getGPSHoehe()});
	}

	@Test
	void pixy() throws Exception {
		panel("PIXY_CHECK 1", "PIXY_OBJEKT 2", "PIXY_XCENT 160", "PIXY_YCENT 100", "PIXY_BREITE 30", "PIXY_HOEHE 20");
		// pixy loads the panel's PIXY values, which the getters then return.
		tx.pixy();
		assertArrayEquals(new int[] {1, 2, 160, 100, 30, 20}, new int[] {tx.getPixyCheck(), tx.getPixyObjekt(),
				tx.getPixyXcent(), tx.getPixyYcent(), tx.getPixybreite(), tx.getPixyhoehe()});
	}
}
