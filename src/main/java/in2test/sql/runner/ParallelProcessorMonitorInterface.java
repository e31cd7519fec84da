package in2test.sql.runner;

/**
 * Interface to use a task monitoring window optionally. To use a monitor instantiate a monitor
 * and call ParalellProcessor.startMonitor prior to any task running. It can be closed by call
 * to ParalellProcessor static stopMonitor method.
 */
public interface ParallelProcessorMonitorInterface {
	/**
	 * Shows monitor task screen if start is true, otherwise hide it.
	 * @param start		Start or stop the monitor
	 */
	public void setStarted(boolean start);
	
	/**
     * Release resources of the object, like closing the monitor window.
     */
    public void close();
    
    /**
     * Shows in the monitor window a new text. 
     * @param thread			Identifier of the thread causing the call	
     * @param processId			Additional details used to identify the process/state being shown.
     * @param flowState			State to show
     * @param active			Use highlight for new/changed values
     */
    public void showStatus(String thread, String processId, String flowState, boolean active);

}
