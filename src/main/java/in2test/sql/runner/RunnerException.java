package in2test.sql.runner;

/**
 * Unchecked exception thrown by the rule runners; callers that run a rule catch it as a
 * RuntimeException and mark the rule or the run as failed.
 */
public class RunnerException extends RuntimeException {
	private static final long serialVersionUID = 2409786391544806124L;

	public RunnerException(String msg) {
		super(msg);
	}
	/**
	 * Keeps the cause so the underlying exception stays in the stack trace.
	 */
	public RunnerException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
