package in2test.sql.runner;

/**
 * 
 * Provides a generic task wrapper to be run by a ParalellProcessor.
 * Tasks are designed with knowledge of the processor to submit results or exceptions,
 * like in :
 * </p> protected ParalellProcessor processor
 * </p> They keep a TaskInfo object holding the task id, result and exception.
 */
public abstract class ProcessorTask implements Runnable {
	protected ParalellProcessor processor;
	/**
	 * One TaskInfo per task; the task id is set by mainSubmitTask before the task runs.
	 */
	protected TaskInfo taskInfo = new TaskInfo();
	
	/**
	 * Associates this object to the processor
	 * @param processor	ParallelProcessor to use to return results
	 */
	public void setProcessor(ParalellProcessor processor) { this.processor = processor; }

	// Convenience operations to access the processor and provide a
	// single point code to begin and submit results.
	
	/**
	 * Calls taskBegin, invoking callback for ParalellProcessor execution notification
	 */
	public void begin() { processor.taskBegin(taskInfo); }
	
	/**
	 * Sets taskInfo result to the given object and submits result to processor.
	 * @param result	Object to be returned as task result.
	 */
	public void submitResult(Object result) {
		taskInfo.setResult(result);
		// Each task must submit exactly once, either a result or an exception, because the result
		// thread waits for one submission per submitted id.
		processor.taskSubmitResult(taskInfo);
	}
	
	/**
	 * Returns a null result calling submitResult(null);
	 */
	public void submitResult() { submitResult(null); }
	
	/**
	 * Sets the given tasks exception and submit it to the result list to be processed and
	 * manage exceptional condition. 
	 * @param exception	Exception caught running the task
	 * 
	 */
	public void throwException (RuntimeException exception) {
		taskInfo.setException(exception);
		// An exception travels down the same queue as results; the result thread then aborts all
		// remaining tasks.
		processor.taskSubmitResult(taskInfo);
	}
}
