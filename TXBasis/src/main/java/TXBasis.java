/*
 * Drives a two-motor model from the arrow keys while a second thread blinks lamps. Action opens
 * the controller, starts the Blinken thread and polls the keys every 10 ms, setting both motors on
 * each pass until tx.finish() reports true. The fields rot and zeit are read and written by the
 * blinking code to alternate lamp O8 against O7 and O6. On exit, the thread is interrupted and
 * joined before the controller is closed.
 */
import static java.awt.event.KeyEvent.VK_DOWN;
import static java.awt.event.KeyEvent.VK_LEFT;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static java.awt.event.KeyEvent.VK_UP;

import soldadex.roboTX.Dir;
import soldadex.roboTX.FishFaceException;
import soldadex.roboTX.FishFaceTX;
import soldadex.roboTX.Mot;
import soldadex.roboTX.Out;

public class TXBasis {

	/**
	 * Milliseconds each lamp phase lasts; the test is strict, so with 200 a phase ends only once
	 * more than 200 ms have passed.
	 */
	long wait = 200;
	boolean rot = true;
	/**
	 * Set when the object is built, so the first toggle may come at once if opening the controller
	 * took longer than wait.
	 */
	long zeit = System.currentTimeMillis();
	Thread thread;
	
	public FishFaceTX tx;
	{
		tx = new FishFaceTX();
	}

	public static void main(String[] args)  {
		TXBasis tx = new TXBasis();
		try {
			tx.Action();	
		} catch (FishFaceException eft) 
		{
			System.out.println(eft);
		} finally
		{
			System.out.println("--- FINITO ---");
			// Exiting inside finally ends the JVM even when Action throws something other than
			// FishFaceException.
			System.exit(0);
		}
	}

	private void Action() {
		tx.openController("com03");
		thread = new Thread(new Blinken());
		thread.start();
		System.out.println("Action gestartet - Ende mit ESC");
		System.out.println("FishFace-Version : "+FishFaceTX.Version());
		do {
			// Left plus up must be tested first, because the single-key branches below would
			// otherwise catch that combination.
			if(tx.getKeyState(VK_LEFT) && tx.getKeyState(VK_UP)) vlinks();
			else if(tx.getKeyState(VK_LEFT)) links();
			else if(tx.getKeyState(VK_RIGHT)) rechts();
			else if(tx.getKeyState(VK_UP)) vw();	
			else if(tx.getKeyState(VK_DOWN)) rw();
			else stop();
			tx.pause(10);
		} while(!tx.finish());
		// Blinken stops first, so no lamp is switched after the close.
		thread.interrupt();
		try {thread.join();
		} catch (InterruptedException e)
		{};
		tx.closeController();
	}

	private void rechts() {
		tx.setMotor(Mot.M1, Dir.Right);
		tx.setMotor(Mot.M2, Dir.Left);
	}

	private void vlinks() {
		tx.setMotor(Mot.M1, Dir.Left);
		tx.speedMotor(Mot.M2, Dir.Left, 320);
	}

	private void links() {
		tx.setMotor(Mot.M1, Dir.Left);
		tx.setMotor(Mot.M2, Dir.Right);
	}

	private void vw() {
		tx.setMotor(Mot.M1, Dir.Left);
		tx.setMotor(Mot.M2, Dir.Left);
	}
	
	private void rw() {
		tx.setMotor(Mot.M1, Dir.Right);
		tx.setMotor(Mot.M2, Dir.Right);
	}

	private void stop() {
		tx.setMotor(Mot.M1, Dir.Off);
		tx.setMotor(Mot.M2, Dir.Off);
	}
	
	private class MyRunnable implements Runnable {
		
		public void run() {
			
			if(rot && System.currentTimeMillis() - zeit > wait) {
				tx.setLamp(Out.O8, 500);
				tx.setLamp(Out.O7, 0);
				tx.setLamp(Out.O6, 0);
				rot = false;
				zeit = System.currentTimeMillis();
			}
			if(!rot && System.currentTimeMillis() - zeit > wait) {
				tx.setLamp(Out.O8, 0);
				tx.setLamp(Out.O7, 500);
				tx.setLamp(Out.O6, 500);
				rot = true;
				zeit = System.currentTimeMillis();
			}
		}
	}	
	private class Blinken implements Runnable {

		public void run() {
			// toggle lamp O8 against O7/O6 every 'wait' milliseconds
			while(!thread.isInterrupted()) {
				// This branch resets zeit, so the second test in the same pass sees almost no
				// elapsed time, and each pass toggles at most once.
				if(rot && System.currentTimeMillis() - zeit > wait) {
					tx.setLamp(Out.O8, 500);
					tx.setLamp(Out.O7, 0);
					tx.setLamp(Out.O6, 0);
					rot = false;
					zeit = System.currentTimeMillis();
				}
				if(!rot && System.currentTimeMillis() - zeit > wait) {
					tx.setLamp(Out.O8, 0);
					tx.setLamp(Out.O7, 500);
					tx.setLamp(Out.O6, 500);
					rot = true;
					zeit = System.currentTimeMillis();
				}
			}
		}
	}
}
