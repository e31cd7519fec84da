package in2test.sql.runner;

/*
 * Display the running status
 */
public interface SQLRunnerStatusInterface {
	void showStatus(String status);
	/**
	 * Receives a rule type and a rule number to display.
	 */
	void showRuleStatus(String ruleType, int ruleId);
}
