/*
 * Holds one task's id, its result object and any runtime exception it raised; the task counts as
 * failed exactly when that exception is non-null.
 */
package in2test.sql.runner;

/**
 * Task information: id, result and exception of a task.
 * */

public class TaskInfo {
	/**
	 * Stays 0 until setTaskId is called; the two-argument constructor leaves it unset.
	 */
	private int taskId=0;
	private Object result=null;
	private RuntimeException exception=null;

	public TaskInfo() {}
	public TaskInfo(Object result, RuntimeException exception) {
		this.result=result;
		this.exception=exception;
	}

	public void setTaskId(int id) {
		this.taskId=id;
	}
	public int getTaskId() {return taskId;}

	public void setResult(Object result) {
		this.result=result;
	}
	public void setException(RuntimeException exception) {
		this.exception=exception;
	}

	public Object getResult() {return result;}
	public RuntimeException getException() {return exception;}

	public boolean hasExceptions() {
		return (exception!=null);
	}

}
