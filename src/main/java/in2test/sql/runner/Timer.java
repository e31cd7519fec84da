package in2test.sql.runner;

/**
 * Class used to time and delay realtime events.
 * */
public class Timer {
	protected long begin;
	protected long totalActive;
	protected boolean active;

	/*
	 * Constuctor
	 */
	public Timer() {reset();}


	/*
	 * Resets the timer
	 */
	public void reset() {
		begin=System.currentTimeMillis();
		totalActive=0;
		active=true;
	}

	/*
	 * Gets number of milliseconds passed since constuction or
	 * the last reset method call.
	 *
	 * @return current milliseconds passed
	 */
	public long getMilliSeconds() {
		// In a Timer, totalActive is only ever 0 and active only ever true, so this is the time
		// elapsed since the last reset; a TimeCounter may have been paused.
		return totalActive + (active?System.currentTimeMillis()-begin:0);
	}

	/*
	 * Makes the calling thread sleep
	 */
	public static void sleep(long milliseconds) {
		   try {
	          // An interruption is swallowed, so the sleep may end early without the caller
	          // noticing.
	          Thread.sleep(milliseconds);
		   } catch(Exception ie)	{
			   //	It has no meaning to take actions on this situation.
		   }
	}
}
