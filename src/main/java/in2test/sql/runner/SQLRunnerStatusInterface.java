package in2test.sql.runner;

/*
 * Display the running status
 */
public interface SQLRunnerStatusInterface {
	void showStatus(String status);
	/**
	 * Receives a table name and a row number to display.
	 */
	void showRuleStatus(String tableName, int rowNumber);
}
