package in2test.util;

import in2test.sql.runner.Timer;

/**
 * Timer that can be paused: the time counted stops at the pause.
 */
public class TimeCounter extends Timer {

	/**
	 * Pauses the counter, keeping the time counted until now
	 */
	public void pause() {
		// A second pause adds nothing, because the counter is no longer active.
		if (active) {
			totalActive+=System.currentTimeMillis()-begin;
			active=false;
		}
	}
}
