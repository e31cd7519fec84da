/*
 * Static facade over one slf4j logger: most methods forward at a fixed level, several prefix the
 * current thread name in brackets, and a synchronized in-memory buffer collects deferred messages
 * that can be written to a file in one go.
 */
package in2test.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log class.
 * */
public class Log {
	final private static Logger logger=LoggerFactory.getLogger(Log.class);
	
	public static void trace(String s) {
	   logger.trace(s);
	}
	public static void info(String s) {
		logger.info(s);
	}
	public static void error(String message, Throwable t) {
		logger.error(message,t);
	}


	public static void write(String s) {
		logger.trace("["+Thread.currentThread().getName()+"] "+s);
	}
	
	public static void warn(String s,Throwable e) {
		// e may be null; then only the message is logged, without the cause.
		logger.warn("["+Thread.currentThread().getName()+"] "+s+(e==null?"":". Cause: "+e.getMessage()));
	}

	public static void writeAlways(String s) {
		logger.debug("["+Thread.currentThread().getName()+"] "+s);
	}

	public static void write(String context, Throwable e) {
		logger.error(context+": "+e.toString());
	}


	/*
	 * Writes a trace for a test or for static use
	 */
	public static void writeForTest(String s) {
		logger.trace(s);
	}  
	
	public static void exceptionAlways(String context, Throwable e, boolean printStackTrace) {
		// With the stack trace the throwable goes to the logger itself; otherwise only its message
		// is appended to the context.
		if (printStackTrace) logger.error(context,e);
		else logger.error(context+": "+e.getMessage());
	}
	
	public static void exceptionAlways(String context, Throwable e) {
		exceptionAlways(context, e, true) ;
	}
	

//# Deferred log, kept in memory and flushed to a file

	private static StringBuilder deferredLog=new StringBuilder();
	
	/**
	 * Appends without adding a separator, so callers supply their own line breaks; the text is
	 * also traced at once.
	 */
	public static synchronized void deferredWrite(String s) {
		deferredLog.append(s);
		write(s);
	}
	
	public static synchronized void deferrredReset() {
		deferredLog = new StringBuilder();
	}
	
	public static synchronized void deferredFlush(String fileName) {
		// Overwrites the file with the whole buffer and leaves the buffer as it is; deferrredReset
		// clears it.
		Fil.write(fileName,deferredLog.toString());
	}

} // class
