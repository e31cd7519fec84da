package in2test.sql.runner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Provides a task queue and results in a producer thread and consumer thread
 * This class allows inserting objects that extends ProcessorTask in a queue,
 * with this producer thread. In this way a consumer/producer environment can be 
 * created in which a new process pick a new element to execute.
 * </p> Sample use:
 * <pre> 
 * ParalellProcessor pp=null;
 * try {
 * 	pp = new ParalellProcessor("name", 4, maxTasks+2, pool, true);
 *	for (int i=1; i< maxTasks ; i++) {
 *		pp.mainSubmitTask(new TestTask());
 *		}
 *	Object last=pp.mainGetFinalResult(); // wait until all tasks submitted are processed
 * 	}
 * catch (RuntimeException e) {
 * 	if (pp != null ) pp.shutdown(); // Stop on error 
 * }
 * </pre>
 * Within a multiple task execution environment you can extend this class to
 * hold a final result queue. Controls abort condition for threads: if some task
 * thread catches/throw an exception it must call abortTasks method. With that 
 * call, no new task will run and those pending will not be executed as were taken 
 * out from the pool. 
 * Extensions can be made by overriding processTaskResult and processFinalResult methods.
 * </p> Nested class ResultProcessor processes the results. ProcessorTask is extended
 * with the desired behavior for the tasks.
 * </p>Static methods include queue access and monitoring.
 */
public class ParalellProcessor {
	private static final Logger log = LoggerFactory.getLogger( ParalellProcessor.class);
	private static boolean doMonitoring=true;
	private static final boolean LOG=false; // Compile time logging
	
	private String name="";
	private ThreadPoolExecutor	taskPool;
	private boolean fifo=false;
	private ArrayBlockingQueue<Object> submittedTasks;		// Task ids not yet processed
	private LinkedBlockingQueue<Object> taskResults;		// Results waiting to combine
	private LinkedBlockingQueue<Object> finalResults;		// Processor call waits to collect aggregated results
	private Thread resultProcessor;
	private final ReentrantLock sharedLock= new ReentrantLock (true);
	private int taskCount=0;
	private boolean aborting=false;

	/**
	 * Creates initial taskPool and resultProcessor thread. waitingTasks and activeTasks set how many submitted tasks 
	 * can be in the internal blockingQueue.
	 * @param name	Assigns a name to this processor for debug logging.
     * @param activeTasks	Maximum number of tasks running at the same time.
     * @param waitingTasks	How many submitted tasks can be left pending.
     * @param pool	Thread pool executor combining parallel tasks. 
     * @param fifo	true returns definitive result as FIFO queue with an internal queue cache, otherwise task results are combined immediately 
     * without equal task ordering.
	 */
	public ParalellProcessor(String name, int activeTasks, int waitingTasks, ThreadPoolExecutor pool, boolean fifo) {
		this.name=name.trim();
		this.taskPool=pool;
		this.fifo=fifo;
		// The queue holds task ids plus the end marker. Once activeTasks + waitingTasks ids are
		// unconsumed, mainSubmitTask blocks; for example 4 + 6 allows 10 ids before the producer
		// waits.
		submittedTasks = new ArrayBlockingQueue<Object>(activeTasks + waitingTasks, true); 
		taskResults = new LinkedBlockingQueue<Object>();
		finalResults = new LinkedBlockingQueue<Object>();
		// The result thread is started last so that every queue it reads is already built.
		resultProcessor=new ResultProcessor(this, this.fifo);

		logWrite("ParalellProcessor.new [" + this.name + "]: Starting, active tasks: " + activeTasks + ", waitingTasks: " + waitingTasks );
		resultProcessor.start(); //Start only at last
		logWrite("ParalellProcessor.new [" + this.name + "]: Started" );
	}
	
	/**
	 * Creates new processor without results reordering using the given pool. waitingTasks tasks can be 
	 * submitted before a task result is returned. 
     * @param name	sets name for debug logging
     * @param activeTasks	Maximum number of tasks running at the same time.
     * @param waitingTasks	How many submitted tasks can be left pending.
     * @param pool	Thread pool executor combining parallel tasks. 
	 */
	public ParalellProcessor(String name, int activeTasks, int waitingTasks, ThreadPoolExecutor pool) { 
		this(name, activeTasks, waitingTasks, pool, false); 
		}
	
	/**
	 * Processor called name, using a local task pool. waitingTasks tasks can be submitted 
	 * before a task result is returned. 
     * @param name	sets name for debug logging
     * @param activeTasks	Maximum number of tasks running at the same time.
     * @param waitingTasks	How many submitted tasks can be left pending.
     * @param fifo	true returns definitive result as FIFO queue with an internal queue cache, otherwise task results are combined immediately 
     * without equal task ordering.
     */
	public ParalellProcessor(String name,int activeTasks, int waitingTasks, boolean fifo) { 
		this(name, activeTasks, waitingTasks, getTaskPool(activeTasks), fifo);
		}

	/**
	 * Processor called name, without reordering and using a local task pool. waitingTasks tasks can be submitted 
	 * before a task result is returned. 
     * @param name	sets name for debug logging
     * @param activeTasks	Maximum number of tasks running at the same time.
     * @param waitingTasks	How many submitted tasks can be left pending.
     */
	public ParalellProcessor(String name,int activeTasks, int waitingTasks) { this(name, activeTasks, waitingTasks, getTaskPool(activeTasks)); }

	/**
	 * Sets parallel tasks processor in aborting state, meaning that it shouldn't get more tasks. This happens after an exception is catched.
	 * This operation is synchronized to ensure abort values in the several task threads. 
	 * @param aborting	Set to abort execution
	 * 
	 */
	public synchronized void setAborting(boolean aborting)  { this.aborting=aborting; } 
	
	/**
	 * Returns true is some task threw an exception and has marked abort state in this object. In that moment no new
	 * tasks should starts.
	 * @return	Abort mutex value.
	 */
	public synchronized boolean isAborting() { return this.aborting; } 
	
	/**
	 * For debug purposes, returns name as set when object is created.
	 * @return	Name that identifies this parallel processor.
	 */
	protected synchronized String getName() { return name; }
	
	/**
	 * Sets/clears the system flag that enables/disables internal monitoring allowing debug of task flow.
	 * @param monitor	State to set
	 */
	public static void setMonitoring(boolean monitor) { doMonitoring = monitor; }
	
	/**
	 * Returns whether runtime condition exists to display internal element state in monitoring.
	 * @return	Task flow monitoring state
	 */
	public static boolean getMonitoring() { return doMonitoring; }

	/**
	 * Creates a new pool with activeTasks to accept without queue limit. 
	 * @param activeTasks	Max number of active tasks (tasks size without reject or blocking)
	 * @return	new pool with activeTask size.
	 */
	public static ThreadPoolExecutor getTaskPool(int activeTasks) {
		// Core and maximum size are equal and the work queue is unbounded, so the pool never
		// rejects a task and never grows beyond activeTasks threads.
		return new ThreadPoolExecutor(activeTasks, activeTasks, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	/**
	 * Creates a new pool with activeTasks core threads, maxTasks maximum threads and no queue limit.
	 * @param activeTasks	Core number of threads
	 * @param maxTasks	Maximum number of threads
	 * @return	new pool with the given sizes.
	 */
	public static ThreadPoolExecutor getTaskPool(int activeTasks, int maxTasks) {
		// With an unbounded work queue, the pool never creates threads beyond the core size, so
		// maxTasks has no effect.
		return new ThreadPoolExecutor(activeTasks, maxTasks, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	/**
	 * Disposes task pool releases instance.
	 * Should be called in any case, including after mainGetFinalResults or in exception catch.
	 */
	public void shutdown() { 
		// shutdownNow interrupts running tasks. The processor cannot submit again afterwards,
		// because taskPool is null. The result thread is interrupted too, so that it ends if it
		// still waits for tasks or results.
		taskPool.shutdownNow(); 
		taskPool=null; 		
		resultProcessor.interrupt();
		}

	/**
	 * Returns how many processors are available to execute.
	 * @return How many processor are available to this virtual machine.
	 */
	public static int getNumberOfProcessors() {
		return Runtime.getRuntime().availableProcessors();
	}
	////////////////////////// Producer //////////////////////////////////////

	/**
	 * Receives a task from the main thread for execution.
     * Sets the task id as next increment of taskCount. Then blocks until there is a free slot, and the task is sent to run.
	 * @param command	Task object with the code to execute.
	 */
	public void mainSubmitTask(ProcessorTask command) {
		// Task ids start at 1 and increase with every call, even while aborting, which matches the
		// FIFO counter in ResultProcessor.
		taskCount++;
		command.taskInfo.setTaskId(taskCount);
		command.setProcessor(this);
		if (!isAborting()) {
			monitorMessage(name, "wait for submit task " + taskCount, false);
			// The id is queued before the task is executed, so the result thread always expects a
			// result for each id it takes.
			queueAdd(submittedTasks, taskCount); // Block if full, generating wait in taskThread
			monitorMessage(name, "submit task " + taskCount, true);
			taskPool.execute(command);
			monitorMessage(name, "end submit task " + taskCount, true);
		}
	}

	/**
	 * Sends end of task processing and waits until result is processed using finalResults queue. 
	 * If that result was an exception, throws it if not, returns result object from processFinalResult.
	 * @return Result object from processing tasks or null if specialized results not doesn't have any object.
	 * @throws RuntimeException if some tasks resulted in exception.
	 */
	public Object mainGetFinalResult() throws RuntimeException {
		monitorMessage(name, "wait for notify end", false);
		// -1 marks the end of submissions. It queues behind the pending ids, so every earlier task
		// is waited for first.
		queueAdd(submittedTasks, -1); //Notify No more tasks
		monitorMessage(name, "wait for final result", false);
		// This blocks until the result thread delivers either the final result or the first
		// exception.
		TaskInfo result = (TaskInfo)queueGet(finalResults);
		if (result.hasExceptions()) {
			monitorMessage(name, "end final result (exception)", true);
			throw result.getException();
		} else {
			monitorMessage(name, "end final result", true);
			return result.getResult();
		}
	}

	///////////////////////////// Consumer ///////////////////////////////
	/**
	 * Signals a task has begin to execute.
	 * @param result	Object to pass to Monitor to display additional debug information
	 */
	public void taskBegin(TaskInfo result) { monitorMessage(name, "running task " + result.getTaskId(), true); }

	/**
	 * Includes a task result in the result queue for further processing.
	 * @param result	Object with result to combine/process or exception cause
	 */
	public void taskSubmitResult(TaskInfo result) {
		monitorMessage(name, "submit result,task " + result.getTaskId(), false); 
		queueAdd(taskResults, result);
		monitorMessage(name, "end submit result, task " + result.getTaskId(), false); 
	}

	////////////////////////////////// ResultProcessor ///////////////////
	/**
	 * Thread that execute results processing queue, collecting until the end notification is received. These values 
	 * are processed by subclasses using processTaskResult and processFinalResult events. 
     * Result is returned for the get method accessed from the parent thread that blocks until this thread delivers
     * final aggregated results. When abort state occur results processing stops and pending results are dismissed.
	 */
	public class ResultProcessor extends Thread {
		private ParalellProcessor processor; // Caller instance
		private boolean fifo;
		private Map<Integer, TaskInfo> fifoPendingResults = new HashMap<Integer, TaskInfo>(); // Keeps results waiting fifo order to process
		private String name;
			
		/**
		 * New instance with results queue.
		 * @param processor	Processor holding items
		 * @param fifo	Returns results in fifo order retrieving internally from a cache instead of process results immediately.
		 */
		public ResultProcessor(ParalellProcessor processor, boolean fifo) { 
			this.processor=processor; 
			this.fifo=fifo; 
			this.name=processor.getName();
			}

		@Override
		public void run() {
			try {
				// Process task result until a notification of end is found in queue
				boolean doExit=false;
				// Starts at 1 because the first task id given by mainSubmitTask is 1.
				int nextFifoResult=1;
				// One id is taken per result expected, so the loop waits for exactly as many
				// results as tasks were submitted before -1.
				while (moreTasks()) {
					
					// Waits blocking until a result is present in this processor results queue
					monitorMessage(name, "wait task result, queue size " + submittedTasks.size(), false);
					TaskInfo result=(TaskInfo) queueGet(taskResults);
					monitorMessage(name, "end wait task result", true);
					
					if (fifo) {
						// Results may arrive in any order. In FIFO mode, for example, results 2
						// and 3 are held until result 1 arrives, and then all three are processed
						// in turn.
						fifoPendingResults.put(result.getTaskId(), result); // Add each result before fifo process as task result order is unknown
						// Process cached results in order and remove if processed
						while (fifoPendingResults.containsKey(nextFifoResult)) {
							TaskInfo curResult=fifoPendingResults.get(nextFifoResult);
							doExit=processReceivedResult(curResult);
							fifoPendingResults.remove(nextFifoResult);
							nextFifoResult++;
							// After an exception the thread returns without calling
							// processFinalResult, so the caller receives only the exception.
							if (doExit) return; // end proccessing in case of exception received
						}
					}
					else {
						// Process result in case of no order required. Process exit if an exception arrived
						doExit=processReceivedResult(result);
						if (doExit) return;
					}
				} // No more tasks
				// A task that called abortTasks ends the loop too: the caller gets the exception
				// that task submitted, or an abort exception, instead of a final result.
				if (processor.isAborting()) throw abortException();
				monitorMessage(name, "process final result", true);
				// This runs only after the end marker was seen and no exception arrived.
				TaskInfo gresult = processor.processFinalResult(); // Get final result to be obtained by caller
				monitorMessage(name, "end process final result", true);
				processor.resultProcesorReturnResult(gresult); // Return final result to parent, resume execution in get
				monitorMessage(name, "end", true);
			} 
			catch(RuntimeException e) { // Report exception result to get methods signaling error
				monitorMessage(name, "process final result (exception)", true);
				// The exception is delivered to finalResults so that a caller blocked in
				// mainGetFinalResult wakes up instead of waiting forever.
				processor.abortTasks();
				processor.resultProcesorReturnResult(new TaskInfo(null,e));
				monitorMessage(name, "end process final result (exception)", true);
				}

		}
		
		/**
		 * Returns true if main didn't submit the notification of end through the submittedTasks queue
		 * and the processor is not aborting. A value of -1 is seen as an end of operation notification.
		 * @return	true if more tasks are expected
		 */
		private boolean moreTasks() {
			// Checked before blocking on the queue, so an abort stops the loop even though the
			// queue was drained.
			if (processor.isAborting()) return false;
			monitorMessage(name, "wait for tasks, queue size " + submittedTasks.size(), false); 
			Integer nextTask = (Integer)queueGet(submittedTasks); 
			monitorMessage(name, "end wait for tasks", true); 
			// Only -1 ends the loop; any other value means one more result to wait for.
			return (nextTask.compareTo(-1) != 0);
		}

		private RuntimeException abortException() {
			for (Object queued : taskResults)
				if (((TaskInfo) queued).hasExceptions()) return ((TaskInfo) queued).getException();
			return new RunnerException("ParalellProcessor [" + name + "]: tasks aborted");
		}

		private boolean processReceivedResult(TaskInfo result) {
			if (result.hasExceptions()) { // Catch and abort for exception received condition
				monitorMessage(name, "process result (exception), task " + result.getTaskId(), true); 
				// The exception is handed to the caller before the tasks are aborted, so
				// mainGetFinalResult throws it.
				processor.resultProcesorReturnResult(result);
				processor.abortTasks();
				monitorMessage(name, "end process result (exception), task " + result.getTaskId(), true);
				return true;
			} else { // Process right result and simply continue
				monitorMessage(name, "process result, task " + result.getTaskId(), true); 
				processor.processTaskResult(result);
				monitorMessage(name, "end process result, task " + result.getTaskId(), true);
				return false;
			}
		}

	}
	
	/**
	 * Puts the given result in the final results queue to be collected by mainGetFinalResult.
	 * @param result	Final result or exception
	 */
	public void resultProcesorReturnResult(TaskInfo result) {
		queueAdd(finalResults, result);
	}

	/////////////////////// Methods to be optionally extended by subclasses ////////
	/**
	 * Processes task results internally as part of the result processing queue.
	 * Override this method to provide specialized behavior when a new task result
	 * is available.
	 */
	protected synchronized void processTaskResult(TaskInfo result) {
	}
	
	/**
	 * Operates on the final result of tasks results when all results are available.
	 * Override to provide specialized behavior.
	 * @return	TaskInfo with null result and no exception by default.
	 */
	protected synchronized TaskInfo processFinalResult() {
		return new TaskInfo(null,null);
	}

	/**
	 * Aborts remaining tasks marking the processor as aborting and draining submittedTask queue.
	 * Its call is synchronized to avoid adding more tasks.
	 */
	public synchronized void abortTasks() {
		logWrite("ParalellProcessor.abortTasks [" + name + "]: Writing setAborting(true)");
		setAborting(true);
		logWrite("ParalellProcessor.abortTasks [" + name + "]: Draining submittedTasks");
		// Draining removes pending ids, so no further results are waited for. Tasks already
		// running or queued in the pool are not cancelled here.
		int drainedTasks = submittedTasks.drainTo(new ArrayList()); // non blocking
		logWrite("ParalellProcessor.abortTasks [" + name + "]: Shutdown taskPool");
		logWrite("ParalellProcessor.abortTasks " + drainedTasks + " drained tasks");

		logWrite("ParalellProcessor.abortTasks [" + name + "]: Done Shutdown taskPool");
		}
	
	/**
	 * Blocks task execution, including processing results during results combination operation, using a fair
	 * reentrant lock.
	 */
	public void lock() { sharedLock.lock(); }
	
	/**
	 * Unlock mutex previously set and re-lets a running task to continue processing. This must be always in a 
	 * finally block.
	 */
	public void unlock() { sharedLock.unlock(); }
	
	/**
	 * Adds object to the given blocking queue, blocking if there is no space
	 * @param queue	Add object to this queue.
	 * @param obj	to be added to the queue
	 */
	public static void queueAdd(BlockingQueue<Object> queue, Object obj) { // Single point where InterruptedException is dealt with
		try {
			// put blocks while a bounded queue is full; this is how submissions are held back.
			queue.put(obj);
		} catch (InterruptedException e) {
			// The interrupt status is restored before the unchecked exception is thrown, so
			// callers can still see that the thread was interrupted.
			Thread.currentThread().interrupt();
			throw new RunnerException("ParalellProcessor.queueAdd: Interrupt", e);
		}
	} 
	
	/**
	 * Blocking read from the given queue. Waits until an object is available in the queue.
	 * @param queue	from where get
	 * @return			object from the queue
	 */
	public static Object queueGet(BlockingQueue<Object> queue) { // A queueGet single point to handle InterruptedException 
		try {
			return queue.take();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RunnerException("ParalellProcessor.queueGet: Interrupt", e);
		}
	}

	private void logWrite(String s) {
	if (LOG) log.info(s);
		}

	///////////////////////////////////// Task Debug monitor /////////////////////////
	
	private static ParallelProcessorMonitorInterface monitorWindow=null;
	
	/**
	 * Writes task status to monitor window, including the processor id and message.
	 * @param additionalId	Additional details used to identify the process/state being shown.
	 * @param state	State to show
	 * @param active	Use highlight for new/changed values
	 */
	public static synchronized void monitorMessage(String additionalId, String state, boolean active) {
		// Both the global flag and a registered window are required, so monitoring stays off until
		// startMonitor is called.
		if (doMonitoring && monitorWindow != null){
			monitorWindow.showStatus(Thread.currentThread().getName(), additionalId, state, active);
		}
	}

	/**
	 * Starts/stops task monitor window if doMonitoring runtimeFlag is true.
	 * @param monitor	monitor window object
	 * @param start	Start or stop monitor
	 */
	public static synchronized void startMonitor(ParallelProcessorMonitorInterface monitor, boolean start) {
		if (doMonitoring) {
			if (start) {
				// Any previous window is closed before the new one replaces it, so at most one
				// window is active.
				stopMonitor();
				monitorWindow=monitor;
				}
			// When start is false and no window was ever registered, there is nothing to stop.
			if (monitorWindow != null)
				monitorWindow.setStarted(start);
			}
	}
	
	/**
	 * Release/hide resources used from monitor window.
	 */
	public static synchronized void stopMonitor() {
		if (monitorWindow != null) {
			monitorWindow.setStarted(false);
			monitorWindow.close();
			monitorWindow=null;
			}
		}
	

}
