/*
 * Unchecked exception whose message is the location, a colon and the text; each constructor logs
 * the message and, optionally, the stack trace, as set by two process-wide static flags. The
 * ExceptionWrapper form unwraps to the real cause, and toString appends the cause and, when
 * enabled, the stack trace.
 */
package in2test.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In2test Exception
 * */
public class In2testException extends RuntimeException {

	private static final long serialVersionUID = 3989741410556353672L;
	protected static final Logger log=LoggerFactory.getLogger(In2testException.class);
	
	/**
	 * Defaults: each new exception logs its message, and stack traces are not logged.
	 */
	private static boolean printException=true;
	private static boolean printStackTrace=false;

	public In2testException(String location, String msg) {
		super(location+": "+msg);
		if (printException) log.error("In2testException: message: "+getMessage());
		if (printStackTrace) log.error(ExceptionWrapper.stackToString(this));
	}
	public In2testException(String location, String msg, Throwable cause) { //cause: unwrapped
	   super(location+": "+msg,cause);
	   if (printException) log.error("In2testException: message: "+getMessage());
	   if (printStackTrace) log.error(ExceptionWrapper.stackToString(this));
   }
	public In2testException(String location, String msg, ExceptionWrapper cause) {
		// cause must be non-null; a null wrapper, as given by ExceptionWrapper.wrap(null), fails
		// here with a NullPointerException.
		this(location,msg,cause.unwrap());
	}

   public In2testException(String location, Throwable cause) {
	   // The cause's own message becomes the text, so a cause with a null message gives "location:
	   // null".
	   this(location,cause.getMessage(),cause);
   }

   public static void setPrintStackTrace(boolean print) {
	   printStackTrace=print;
   }
   public static boolean getPrintStackTrace() {return printStackTrace;}

   public static void setPrintException(boolean print) {
	   printException=print;
   }
   public static boolean getPrintException() {return printException;}
   
   @Override
   public String toString() {
		String str=super.toString();
		if (getCause()!=null)
			str+="\ncause: "+super.getCause().toString();
		// stackToString clears the flag while tracing, so the toString call made by
		// printStackTrace does not recurse back here.
		if (printStackTrace)
			str+=ExceptionWrapper.stackToString(this);
		return str;
   }
}
