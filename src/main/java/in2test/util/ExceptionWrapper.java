/*
 * Wraps any Throwable so it can be passed around and later unwrapped, logging its message and
 * optionally its stack trace when built, as set by the static flags in In2testException.
 * toJavaString gives the class name and message plus one level of cause, and toString adds the
 * stack trace when that flag is on.
 */
package in2test.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionWrapper {
	protected static final Logger log=LoggerFactory.getLogger(ExceptionWrapper.class);

	Throwable ex;

	// Underlying ex is wrapped as a ExceptionWrapper
	public ExceptionWrapper(Throwable ex){
		this.ex = ex;
		if (In2testException.getPrintException()) {
			log.error("ExceptionWrapper.new: message: " + getMessage());
		}
		if (In2testException.getPrintStackTrace()) {
			log.error(stackToString(this.ex));
		}
	}

	// If parameter is null will return a null
	public static ExceptionWrapper wrap(Throwable ex){
		// Lets callers wrap an optional exception without checking it first: a null input gives
		// null, not a wrapper.
		if (ex == null) return null;
		else return new ExceptionWrapper(ex);
	}

	// Unwrap itself and return the underlying exception.
	public Throwable unwrap(){
		return this.ex;
	}

	public String getMessage() {
		return ex.getMessage();
	}

	@Override
	public String toString() {
		String msg=toJavaString();
		if (In2testException.getPrintStackTrace()) msg+="\n" + stackToString(ex);
		return msg;
	}

	public String toJavaString() {
		String msg=ex.getClass().getName()+": "+ex.getMessage();
		if (ex.getCause()!=null) msg+="\ncause: "+ex.getCause().getClass().getName()+": "+ex.getCause().getMessage();
		return msg;
	}

	static public String stackToString(Throwable t) {
		// printStackTrace calls t.toString(), and for an In2testException that calls stackToString
		// again while the flag is on, so the flag is saved here and restored once the trace text
		// is built.
		boolean savPrintStackTrace=In2testException.getPrintStackTrace();
		In2testException.setPrintStackTrace(false); //disabled temporarily to avoid recursion, restored afterwards
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		In2testException.setPrintStackTrace(savPrintStackTrace);
		return sw.toString();
	}

}//class
