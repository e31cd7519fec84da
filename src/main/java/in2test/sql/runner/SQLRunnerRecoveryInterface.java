/*
 * Declares one callback, getNewData, that returns a new Data instance.
 */
package in2test.sql.runner;

import in2test.util.sql.Data;

public interface SQLRunnerRecoveryInterface {
	public Data getNewData();
}
