/*
 * Wraps the native controller calls inherited from JavaFish in a Java API that checks state and
 * turns native error codes into FishFaceException. openController must succeed before any sensor,
 * motor, I2C, GPS or Pixy method, because each of them throws while FOpen is false. Most of them
 * also clear FOpen when the native call returns jxError, so one hardware failure blocks every
 * later call until the controller is opened again. The volatile notHalt flag is inverted: it is
 * false while running and true once the controller is closed or setNotHalt(true) is called. The
 * waiting loops here stop when it turns true or when jxescape reports nonzero. Overloads without a
 * Ctr argument forward to the Ctr.Main version, and enum arguments reach native code as their
 * ordinal.
 */
package soldadex.roboTX;

public class FishFaceTX extends JavaFish{

	/**
	 * Sentinel that the native calls return on failure. As a Java int it is negative, so each
	 * polling loop compares against it before its res < 0 test.
	 */
	private final int jxError = 0xE0000001;

	/**
	 * Milliseconds slept between polls in pause and waitForInput.
	 */
	private final int jxPollInterval = 12;

	/**
	 * True means halted: it starts true, openController clears it and closeController sets it
	 * again. It is volatile so that a setNotHalt call from another thread is seen by the polling
	 * loops here.
	 */
	private volatile boolean notHalt = true;

	/**
	 * Set only by a successful openController; cleared by closeController and by any method whose
	 * native call returns jxError.
	 */
	private boolean FOpen = false;

	public static String Version() {
		return "5.1.3.0";
	}
	

	public boolean getNotHalt() {
		return notHalt;
	}


	/**
	 * Passing true ends every polling loop in this class at its next check without closing the
	 * controller or touching FOpen.
	 */
	public void setNotHalt(final boolean OnOff) {
		notHalt = OnOff;
	}


	public void openController(final String ComName) {
		// Everything after the first three characters is taken as the port number, so "COM4" gives
		// 4. A shorter or non-numeric name throws before the native call is made.
		final int ComNr = Integer.parseInt(ComName.substring(3));//Ermittlung der COM-Nummer
		// Any nonzero native result counts as failure, and in that case FOpen and notHalt stay
		// unchanged.
		if (jxOpenController(ComNr) != 0) throw
			new FishFaceException("ControllerProblem.OpenController");;

		notHalt = false;;
		FOpen = true;
	}


	public void closeController() {
		// The native close is called only while open. On jxError both flags are reset before
		// throwing, so the object ends up closed on either path.
		if (FOpen && jxCloseController() == jxError) { 
			FOpen = false;;
			notHalt = true;;
			throw new FishFaceException("ControllerProblem.CloseController");
		}
		FOpen = false;
		notHalt = true;
	}


	public boolean finish() {
		return( finish(null));
	}

	


	/**
	 * Returns true when the caller should stop: the halt flag is set or jxescape reports nonzero.
	 * While running, it returns the state of inpNr when one is given, so a true input also ends a
	 * caller's while (!finish(x)) loop. With null it returns false.
	 */
	public boolean finish(final Unv inpNr) {
		// Yields so that a tight caller loop around finish still lets other threads run.
		Thread.yield();
		if (! FOpen) throw new FishFaceException("KeinOpen.Finish");
		if (!notHalt && (jxescape() == 0)) {try{
			if (inpNr != null) {
				return( getInput(inpNr));
				}
			return false;
			} catch ( FishFaceException e) {
			FOpen = false;
			throw new FishFaceException("ControllerProblem.Finish");
			}
		}
		return true;
	}



	/**
	 * Waits up to mSek milliseconds but returns early on halt, escape or an interrupt, which
	 * stays set. If the halt flag is already set, it returns at once.
	 */
	public void pause(final int mSek) {if (! FOpen)
		throw new FishFaceException("KeinOpen.Pause");;

		// Elapsed time is an int difference of tick counts, so a counter wrap between the start
		// and a later sample still yields the right difference.
		final int sZeit = jxGetTickCount();
		for(;;) {
			Thread.yield();
			if (notHalt || jxescape() != 0) break;;
			// The sleep comes before the time check, so a running pause lasts at least one poll
			// interval even when mSek is 0. For example, sZeit 1000 and mSek 50 end at the first
			// check reading 1050 or more, about five 12 ms polls later.
			try {Thread.sleep(jxPollInterval);
			} catch (InterruptedException e)
			{Thread.currentThread().interrupt(); break;};	
			if (jxGetTickCount() - sZeit >= mSek) break;;
		}	
	}


	public int getAnalog(final Unv inpNr) {
		return getAnalog(Ctr.Main, inpNr);
	}


	public int getAnalog(final Ctr ctrId, final Unv inpNr) {
		if (! FOpen) throw new FishFaceException("KeinOpen.getAnalog");
		final int res = jxGetAnalog(ctrId.ordinal(), inpNr.ordinal());
		// The raw native value is returned unchanged; only jxError counts as failure. It clears
		// FOpen so that later calls fail with a KeinOpen key until the controller is reopened.
		if (res == jxError) {
			FOpen = false;;
			throw new FishFaceException("ControllerProblem.getAnalog");
		}
		return res;
	}

	public int getDistance(final Unv inpNr) {
		return getDistance(Ctr.Main, inpNr);
	}

	/**
	 * Needs no open controller; only a native result of exactly 1 maps to true.
	 */
	public boolean getKeyState(final int key) {
		if ( jxGetKeyState(key)==1) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Callable before openController as well; pause measures its waits with the same counter.
	 */
	public int GetTickCount() {
		return jxGetTickCount();
	}

	public int getDistance(final Ctr ctrId, final Unv inpNr) {
		if (! FOpen) throw new FishFaceException("KeinOpen.getDistance");

		final int res = jxGetDistance(ctrId.ordinal(), inpNr.ordinal());
		if (res == jxError) {
			FOpen = false;;
			throw new FishFaceException("ControllerProblem.getDistance");
		}
		return res;
	}


	public boolean getInput(final Unv inpNr) {
		return getInput(Ctr.Main, inpNr);
	}


	public boolean getInput(final Ctr ctrId, final Unv inpNr) {
		if (! FOpen) throw new FishFaceException("KeinOpen.getInput");

		final int res = jxGetInput(ctrId.ordinal(), inpNr.ordinal());
		if (res == jxError) {
			FOpen = false;;
			throw new FishFaceException("ControllerProblem.getInput");
		}
		// Only 1 maps to true; any other non-error value reads as false.
		return (res == 1);
	}


	public int getTrack(final Unv inpNr) {
		return getTrack(Ctr.Main, inpNr);
	}


	public int getTrack(final Ctr ctrId, final Unv inpNr) {
		if (! FOpen) throw new FishFaceException("KeinOpen.getTrack");

		final int res = jxGetTrack(ctrId.ordinal(), inpNr.ordinal());
		if (res == jxError) {
			FOpen = false;;
			throw new FishFaceException("ControllerProblem.GetTrack");
		}
		return res;
	}


	public int getVoltage(final Unv inpNr) {
		return getVoltage(Ctr.Main, inpNr);
	}


	public int getVoltage(final Ctr ctrId, final Unv inpNr) {
		if (! FOpen) throw new FishFaceException("KeinOpen.getVoltage");

		final int res = jxGetVoltage(ctrId.ordinal(), inpNr.ordinal());
		if (res == jxError) { 
			FOpen = false;;
			throw new FishFaceException("ControllerProblem.getVoltage");
		}
		return res;
	}


	public int getCounter(final Cnt cntNr) {
		return getCounter(Ctr.Main, cntNr);
	}


	public int getCounter(final Ctr ctrId, final Cnt cntNr) {
		if (! FOpen) throw new FishFaceException("KeinOpen.getCounter");

		final int res = jxGetCounter(ctrId.ordinal(), cntNr.ordinal());
		if (res == jxError) {
			FOpen = false;;
			throw new FishFaceException("ControllerProblem.getCounter");
		}
		return res;
	}


	public int clearCounter(final Cnt cntNr) {
		return clearCounter(Ctr.Main, cntNr);
	}


	public int clearCounter(final Ctr ctrId, final Cnt cntNr) {
		if (! FOpen) throw new FishFaceException("KeinOpen.clearCounter");

		final int res = jxClearCounter(ctrId.ordinal(), cntNr.ordinal());
		if (res == jxError) { 
			FOpen = false;;
			throw new FishFaceException("ControllerProblem.clearCounter");
		}
		return res;
	}


	public void setLamp(final Out outNr, final int OnOff) {
		setLamp(Ctr.Main, outNr, OnOff);
	}


	public void setLamp(final Ctr ctrId, final Out outNr, final int OnOff) {
		if (! FOpen) throw new FishFaceException("KeinOpen.setLamp");;

		if (jxSetLamp(ctrId.ordinal(), outNr.ordinal(), OnOff) == jxError){ 
			FOpen = false;;
			throw new FishFaceException("ControllerProblem.setLamp");
		}
	}


	public void setMotor(final Mot motNr, final Dir direction) {
		setMotor(Ctr.Main, motNr, direction);
	}


	public void setMotor(final Ctr ctrId, final Mot motNr, final Dir direction) {
		if (! FOpen) throw new FishFaceException("KeinOpen.setMotor");

		// Always passes a fixed speed of 512; speedMotor makes the same call with the caller's
		// speed.
		if (jxSetMotor(ctrId.ordinal(), motNr.ordinal(), direction.ordinal(), 512) == jxError){ 
			FOpen = false;;
			throw new FishFaceException("ControllerProblem.setMotor");
		}
	}

	public void speedMotor(final Mot motNr, final Dir direction, final int speed) {
		speedMotor(Ctr.Main, motNr, direction, speed);
	}


	public void speedMotor(final Ctr ctrId, final Mot motNr, final Dir direction, final int speed) {
		if (! FOpen) throw new FishFaceException("KeinOpen.setSpeedMotor");

		if (jxSetMotor(ctrId.ordinal(), motNr.ordinal(), direction.ordinal(), speed) == jxError){ 
			FOpen = false;;
			throw new FishFaceException("ControllerProblem.setSpeedMotor");
		}
	}


	public void startMotor(final Mot motNr, final Dir direction, final int speed, final int iCount) {
		startMotor(Ctr.Main, motNr, direction, speed, iCount);
	} 


	public void startMotor(final Ctr ctrId, final Mot motNr, final Dir direction, final int speed, final int iCount) {
		if (! FOpen) throw new FishFaceException("KeinOpen.StartMotor");

		// Passes 0 as the last native argument; startRobMotor makes the same call with 1.
		if (jxStartMotor(ctrId.ordinal(), motNr.ordinal(), direction.ordinal(), speed, iCount, 0) == jxError){
			FOpen = false;;
			throw new FishFaceException("ControllerProblem.StartMotor");
		}
	}


	public void startRobMotor(final Mot motNr, final Dir direction, final int speed, final int iCount) {
		startRobMotor(Ctr.Main, motNr, direction, speed, iCount);

	} 


	public void startRobMotor(final Ctr ctrId, final Mot motNr, final Dir direction, final int speed, final int iCount){
		if (! FOpen) throw new FishFaceException("KeinOpen.StartRobMotor");

		if (jxStartMotor(ctrId.ordinal(), motNr.ordinal(), direction.ordinal(), speed, iCount, 1) == jxError){
			FOpen = false;;
			throw new FishFaceException("ControllerProblem.StartRobMotor");
		}
	}


	public void startMotorSync(final Mot mNr,final Mot sNr,final Dir direction1,final Dir direction2, final int speed, final int iCount, final int mode) {
		startMotorSync(Ctr.Main, mNr, sNr, direction1, direction2, speed, iCount, mode);
	}


	public void startMotorSync(final Ctr ctrId, final Mot mNr,final Mot sNr,final Dir direction1,final Dir direction2, final int speed, final int iCount, final int mode){
		if (! FOpen) throw new FishFaceException("KeinOpen.StartMotorSync");

		if (jxStartMotorSync(ctrId.ordinal(), mNr.ordinal(),
				sNr.ordinal(), direction1.ordinal(),
				direction2.ordinal(), speed, iCount, mode) == jxError){
			FOpen = false;;
			throw new FishFaceException("ControllerProblem.StartMotorSync");
		}
	}



	public int stopMotor(final Mot motNr) {
		return stopMotor(Ctr.Main, motNr);
	}


	public int stopMotor(final Ctr ctrId, final Mot motNr) {
		if (! FOpen) throw new FishFaceException("KeinOpen.StopMotor");

		int res = 0;
		// Repeats the native stop while it returns a negative non-error value, with no sleep
		// between calls. Halt or escape ends the loop, and the last result, possibly negative, is
		// returned.
		do { 
			res = jxStopMotor(ctrId.ordinal(), motNr.ordinal());
			if (res == jxError) {
				FOpen = false;;
				throw new FishFaceException("ControllerProblem.StopMotor");
			}			
		} while ((res < 0) && (!notHalt) && (jxescape() == 0));
		return res;
	}


	public int waitForMotor(final Mot motNr) {
		return waitForMotor(Ctr.Main, motNr);
	}


	public int waitForMotor(final Ctr ctrId, final Mot motNr) {
		if (! FOpen) throw new FishFaceException("KeinOpen.waitForMotor");

		int res = 0;
		// Same busy poll as stopMotor. It returns the first non-negative readiness value, or a
		// negative one when halt or escape cuts the wait short.
		do { 
			res = jxIsMotorReady(ctrId.ordinal(), motNr.ordinal());
			if (res == jxError) {
				FOpen = false;;
				throw new FishFaceException("ControllerProblem.waitForMotor");
			}
		} while ((res < 0) && (!notHalt) && (jxescape() == 0));
		return res;
	}


	public int areMotorsReady(final Mot mNr, final  Mot sNr) {
			return areMotorsReady(Ctr.Main, mNr, sNr);
	}


	public int areMotorsReady(final Ctr ctrId, final Mot mNr, final Mot sNr) {
		if (! FOpen) throw new FishFaceException("KeinOpen.AreMotorsReady");
			int res = 0;
			do {
				// Polls both motors in one native call under the same loop rule as waitForMotor.
				res = jxAreMotorsReady(ctrId.ordinal(), mNr.ordinal(), sNr.ordinal());
				if (res == jxError) {
					FOpen = false;;
					throw new FishFaceException("ControllerProblem.AreMotorsReady");
				}
			} while ((res < 0) && (!notHalt) && (jxescape() == 0));
			return res;
		}

//i2c-Publik-Sektion

	public int i2cread(final byte devaddr, final long offset, final byte protocol) {
		if (! FOpen) throw new FishFaceException("KeinOpen.i2cread");


		int res = 0;
		// Arguments go to the native call unchanged, and its result is returned as is apart from
		// the jxError check.
		res = jxi2cread(devaddr, offset, protocol);
			if (res == jxError) {
				FOpen = false;;
				throw new FishFaceException("ControllerProblem.i2cread");
			}
		return res;
	}

	public int i2cwrite(final byte devaddr, final long offset, final int data, final byte protocol) {
		if (! FOpen) throw new FishFaceException("KeinOpen.waitForMotor");


		int res = 0;
		res = jxi2cwrite(devaddr, offset, data, protocol);
			if (res == jxError) {
				FOpen = false;;
				throw new FishFaceException("ControllerProblem.waitForMotor");
			}
		return res;
	}

//GPS-Sensor

	public int initGPS(final int radius) {
		if (! FOpen) throw new FishFaceException("KeinOpen.waitForMotor");


		int res = 0;
		// Like each GPS and Pixy getter below, this makes a single native call whose value is
		// returned as is after the jxError check.
		res = jxInitGPS(radius);
			if (res == jxError) {
				FOpen = false;;
				throw new FishFaceException("ControllerProblem.waitForMotor");
			}
		return res;
	}
	
	public int getGPSSat() {
		if (! FOpen) throw new FishFaceException("KeinOpen.waitForMotor");


		int res = 0;
		res = jxGetGPSSat();
			if (res == jxError) {
				FOpen = false;;
				throw new FishFaceException("ControllerProblem.waitForMotor");
			}
		return res;
	}
	
	public int getGPSBreite() {
		if (! FOpen) throw new FishFaceException("KeinOpen.waitForMotor");


		int res = 0;
		res = jxGetGPSBreite();
			if (res == jxError) {
				FOpen = false;;
				throw new FishFaceException("ControllerProblem.waitForMotor");
			}
		return res;
	}
	
	public int getGPSLaenge() {
		if (! FOpen) throw new FishFaceException("KeinOpen.waitForMotor");


		int res = 0;
		res = jxGetGPSLaenge();
			if (res == jxError) {
				FOpen = false;;
				throw new FishFaceException("ControllerProblem.waitForMotor");
			}
		return res;
	}
	
	public int getGPSZeit() {
		if (! FOpen) throw new FishFaceException("KeinOpen.waitForMotor");


		int res = 0;
		res = jxGetGPSZeit();
			if (res == jxError) {
				FOpen = false;;
				throw new FishFaceException("ControllerProblem.waitForMotor");
			}
		return res;
	}
	
	public int getGPSGesch() {
		if (! FOpen) throw new FishFaceException("KeinOpen.waitForMotor");


		int res = 0;
		res = jxGetGPSGesch();
			if (res == jxError) {
				FOpen = false;;
				throw new FishFaceException("ControllerProblem.waitForMotor");
			}
		return res;
	}
	
	public int getGPSHoehe() {
		if (! FOpen) throw new FishFaceException("KeinOpen.waitForMotor");


		int res = 0;
		res = jxGetGPSHoehe();
			if (res == jxError) {
				FOpen = false;;
				throw new FishFaceException("ControllerProblem.waitForMotor");
			}
		return res;
	}

//Pixy
	
	public int getPixyCheck() {
		if (! FOpen) throw new FishFaceException("KeinOpen.waitForMotor");


		int res = 0;
		res = jxGetPixyCheck();
			if (res == jxError) {
				FOpen = false;;
				throw new FishFaceException("ControllerProblem.waitForMotor");
			}
		return res;
	}
	
	public int getPixyObjekt() {
		if (! FOpen) throw new FishFaceException("KeinOpen.waitForMotor");


		int res = 0;
		res = jxGetPixyObjekt();
			if (res == jxError) {
				FOpen = false;;
				throw new FishFaceException("ControllerProblem.waitForMotor");
			}
		return res;
	}
	
	public int getPixyXcent() {
		if (! FOpen) throw new FishFaceException("KeinOpen.waitForMotor");


		int res = 0;
		res = jxGetPixyXcent();
			if (res == jxError) {
				FOpen = false;;
				throw new FishFaceException("ControllerProblem.waitForMotor");
			}
		return res;
	}
	
	public int getPixyYcent() {
		if (! FOpen) throw new FishFaceException("KeinOpen.waitForMotor");


		int res = 0;
		res = jxGetPixyYcent();
			if (res == jxError) {
				FOpen = false;;
				throw new FishFaceException("ControllerProblem.waitForMotor");
			}
		return res;
	}
	
	public int getPixybreite() {
		if (! FOpen) throw new FishFaceException("KeinOpen.waitForMotor");


		int res = 0;
		res = jxGetPixybreite();
			if (res == jxError) {
				FOpen = false;;
				throw new FishFaceException("ControllerProblem.waitForMotor");
			}
		return res;
	}
	
	public int getPixyhoehe() {
		if (! FOpen) throw new FishFaceException("KeinOpen.waitForMotor");


		int res = 0;
		res = jxGetPixyhoehe();
			if (res == jxError) {
				FOpen = false;;
				throw new FishFaceException("ControllerProblem.waitForMotor");
			}
		return res;
	}
	
	public void pixy() {
		if (! FOpen) throw new FishFaceException("KeinOpen.jxpixy");


		// The native call returns nothing, so there is no jxError check here and FOpen is left as
		// it is.
		jxpixy();
	}
	
	


	public void waitForMotors(final Mot... motorNrs) {
		waitForMotors(Ctr.Main, motorNrs);
	}


	public void waitForMotors(final Ctr ctrId, final Mot... motorNrs){
		if (! FOpen) throw new FishFaceException("KeinOpen.waitForMotors");

		int c;
		// Each pass polls every listed motor and counts those still negative, and the wait ends
		// when a pass counts none. With two motors returning 0 and -1, the count is 1 and another
		// pass follows at once. An empty list ends after the first pass, and halt or escape ends
		// the wait without an error.
		do {
			c = 0;
			for (final Mot motNr:motorNrs) { 
				final int res = jxIsMotorReady(ctrId.ordinal(), motNr.ordinal());
				if (res == jxError) {
					FOpen = false;;
					throw new FishFaceException("ControllerProblem.waitForMotors");
				}
				c += (res < 0) ? 1 :0;
			}
			if (c == 0)
				break;

		} while ((!notHalt) && (jxescape() == 0));
	}


	public void waitForInput(final Unv inpNr, final boolean OnOff) {
			waitForInput(Ctr.Main, inpNr, OnOff);
	}


	public void waitForInput(final Ctr ctrId, final Unv inpNr, final boolean OnOff) {
		if (! FOpen) throw new FishFaceException("KeinOpen.waitForInput");

		// The body runs only while running and not escaped, so a halted call returns at once
		// without reading the input.
		while ((!notHalt) && (jxescape() == 0)) {
			try {Thread.sleep(jxPollInterval);
			} catch (InterruptedException e)
			{Thread.currentThread().interrupt(); break;};	
			// The double negation breaks once the input equals OnOff, so OnOff true waits until
			// getInput returns true. A read failure propagates from getInput.
			if (!getInput(ctrId, inpNr) != OnOff) break;;
		}
	}


	public void waitForHigh(final Unv inpNr) {
			waitForHigh(Ctr.Main, inpNr);
	}


	public void waitForHigh(final Ctr ctrId, final Unv inpNr) {
		// Waiting first for false and then for true catches a rising edge, so an input that is
		// already high must go low before this returns.
		waitForInput(ctrId, inpNr, false);
		waitForInput(ctrId, inpNr, true);
	}


	public void waitForLow(final Unv inpNr) {
		waitForLow(Ctr.Main, inpNr);
	}


	public void waitForLow(final Ctr ctrId, final Unv inpNr) {
		// Mirror of waitForHigh: waiting for true and then for false catches a falling edge.
		waitForInput(ctrId, inpNr, true);
		waitForInput(ctrId, inpNr, false);
	}

}
