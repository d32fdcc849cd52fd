/*
 * Loads the native library when the class is initialized and declares the native functions that
 * FishFaceTX wraps. The instance methods pass controller, input, counter and motor numbers as
 * plain ints, and all but jxSleep return an int status or value. jxpixy and jxEsc are static and
 * return nothing.
 */
package soldadex.roboTX;

public class JavaFish {

  // Load das Bibliothek
  static {
   try {
		// The JVM maps the name to the platform file, for example javafish50.dll on Windows, and
		// searches java.library.path for it.
		System.loadLibrary("javafish50"); // native Library wird geladen
    	  } // Die DLL muss im Pfad sein!
    	catch (UnsatisfiedLinkError ex) {
		  System.out.println("javaFish50.DLL konnte nicht geladen werden " + ex);} 
}

	//Methoden, die die C-Bibliothek markieren
	public native int jxOpenController(int comNr);		  
	public native int jxCloseController();		  
	public native int jxGetAnalog(int ctrId,int inpNr); 
	public native int jxGetDistance(int ctrId,int inpNr);
	public native int jxGetInput(int ctrId,int inpNr);
	public native int jxGetTrack(int ctrId,int inpNr);
	public native int jxGetVoltage(int ctrId,int inpNr);
	public native int jxGetCounter(int ctrId,int cntNr);
	public native int jxClearCounter(int ctrId,int cntNr);
	public native int jxSetLamp(int ctrId, int outNr, int onOff);
	public native int jxSetMotor(int ctrId,int motNr,int direction, int spd);
	public native int jxStartMotor(int ctrId,int motNr,int direction, int spd, int icount, int mode);
	public native int jxStartMotorSync(final int ctrId, int mNr,int sNr,int Dir1, int Dir2, int spd, int icount, int mode);
	public native int jxIsMotorReady(int ctrId,int motNr);
	public native int jxStopMotor(int ctrId,int motNr);
	public native int jxAreMotorsReady(final int ctrId, int mNr,int sNr);
//i2c Publik-Sektion
	public native int jxi2cread(byte devaddr, long offset, byte protocol);
	public native int  jxi2cwrite(byte devaddr, long offset, int data, byte protocol);
	public native int jxInitGPS (int radius);
	public native int jxGetGPSSat ();
	public native int jxGetGPSBreite ();
	public native int jxGetGPSLaenge ();
	public native int jxGetGPSZeit ();
	public native int jxGetGPSGesch ();
	public native int jxGetGPSHoehe ();
	public native int jxGetPixyCheck ();
	public native int jxGetPixyObjekt ();
	public native int jxGetPixyXcent ();
	public native int jxGetPixyYcent ();
	public native int jxGetPixybreite ();
	public native int jxGetPixyhoehe ();
	public native int jxGetKeyState (int key);
	public native int jxescape();
    public native int jxGetTickCount();
    public native void jxSleep(int ms);
	public static native void jxpixy();
	public static native void jxEsc();
	
	
	/**
	 * Runs only if the garbage collector finalizes an instance; it just prints a message and does
	 * not close the controller.
	 */
	@Override
	public void finalize()
	{
		System.out.println("finalize wurde ausgeführt!");
	}

}
