/*
 * Static helpers to build paths, write, read, copy, test and delete files. Text is read and
 * written either with FileReader and FileWriter in the platform default charset, or in UTF-8
 * through streams. IOExceptions are rethrown as unchecked In2testException with the file name.
 * Every stream is closed in a finally block through the close helpers, which skip null and also
 * convert close failures. A missing file on read either throws or returns null, as the caller
 * chooses.
 */
package in2test.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to access files
 * */
public class Fil { //NOPMD - suppressed ClassNamingConventions - clase "útil"
	public static final Logger log=LoggerFactory.getLogger(Fil.class);

	/**
	 * Basic way to compose a path
	 *
	 * It replaces morally the 2 argumented File constructor
	 *
	 * @param first
	 * @param more
	 * @return
	 */
	public static String path(String first, String... more) {
		// Joins the parts with the platform separator, so path("a","b") gives a/b on Unix and a\b
		// on Windows.
		return Paths.get(first, more).toString();
	}

	/**
	 * Escribe fichero
	 * @param f
	 * @param c
	 */
	public static void write(File f,String c) {
		FileWriter fos=null;
		try {
			// FileWriter truncates an existing file and uses the platform default charset.
			fos=new FileWriter(f);
			fos.write(c);
		}
		catch(IOException e) {
			throw new In2testException("Fil.write","Error escribiendo fichero "+f.getAbsolutePath(),ExceptionWrapper.wrap(e));
		}
		finally {
			// Runs on both success and failure; fos is still null if the FileWriter constructor
			// failed, which close accepts.
			close(fos);
		}
	}

	public static void write(String fileName,String c) {
		File f=new File(fileName);
		write(f,c);
	}

	/**
	 * Comprueba si existe un fichero
	 * @param fileName
	 * @return
	 */
	public static boolean exists(String fileName) {
		// Null and empty names return false without touching the file system.
		if(fileName == null || "".equals(fileName)) return false;
		FileReader fr=null;
		try	{
			File f = new File(fileName);
			// Existence is tested by opening the file for reading, so a directory or an unreadable
			// file also gives false, since FileReader cannot open them.
			fr = new FileReader(f);
			fr.close();
			return true;
		}
		catch (FileNotFoundException a)	{
			return false;
		}
		catch(Throwable t) {
			// Any other failure, including errors raised by close, is also reported as not
			// existing.
			return false;
		}
	}

	/**
	 * Elimina un fichero
	 * @param fileName
	 */
	public static void delete(String fileName) {
		File f = new File(fileName);
		// A failed delete is only logged, not thrown, so callers get no signal that the file is
		// still there.
		boolean ret=f.delete();
		if (!ret) log.error("Unsuccessful delete");
	}

///Copia binaria del fichero
	public static void copy(String source, String dest) {
		try {
			copyFileUsingStream(new File(source),new File(dest));
		}
		catch (IOException e) {
			// The message of the new exception is taken from the IOException itself.
			throw new In2testException("Fil.copy",e);
		}
	}
	private static void copyFileUsingStream(File source, File dest) throws IOException {
	    InputStream is = null;
	    OutputStream os = null;
	    try {
	        is = new FileInputStream(source);
	        os = new FileOutputStream(dest);
	        byte[] buffer = new byte[1024];
	        int length;
	        // read returns -1 at end of stream, which ends the loop; each pass writes only the
	        // length bytes actually read into the 1024-byte buffer.
	        while ((length = is.read(buffer)) > 0) {
	            os.write(buffer, 0, length);
	        }
	    } finally {
	        if (is != null)
	        	is.close();
	        if (os != null)
	        	os.close();
	    }
	}
	

	/**
	 * Lee fichero
	 * @param f
	 * @param throwFileNotFound
	 * @return
	 */
	public static String read(File f, boolean throwFileNotFound)
	{
		FileReader fr=null;
		try {
			// Reads one char at a time in the platform default charset; use readUTF8 for UTF-8
			// files.
			fr=new FileReader(f);
			StringWriter sw=new StringWriter();
			int c;
			while ((c=fr.read())!=-1) sw.write(c);
			fr.close();
			return sw.toString();
		}
		catch(FileNotFoundException e){
			// With throwFileNotFound false, a missing file returns null rather than an empty
			// string, so callers must check for null.
			if(throwFileNotFound)
				throw new In2testException("Fil.read","Error leyendo fichero "+f.getName(),ExceptionWrapper.wrap(e));
			else
				return null;
		}
		catch(IOException e)
		{
			throw new In2testException("Fil.read","Error leyendo fichero "+f.getName(),ExceptionWrapper.wrap(e));
		}
		finally {
			close(fr);
		}
	}

	/**
	 * Lee el contenido de un fichero de tipo texto como una string
	 *
	 * @param fileName Archivo a leer 
	 * @param throwFileNotFoundException si se quiere sacar un error de que fichero no existe
	 *
	 * @return the string with the file content or null
	 */
	public static String read(String fileName, boolean throwFileNotFoundException) {
		File f=new File(fileName);
		return read(f, throwFileNotFoundException);
	}
	public static String read(String fileName) {
		// Missing files throw here, since throwFileNotFound is true.
		return read(fileName, true);
	}
	
	/**
	 * Escribe fichero con codificacion UTF8
	 */
	public static void writeUTF8 (String fn, String s) {
	    FileOutputStream fos = null;
	    Writer out = null;
	    try {
	        fos = new FileOutputStream(fn);
	        // "UTF8" is a charset alias accepted by Java for UTF-8.
	        out = new OutputStreamWriter(fos, "UTF8");
	        out.write (s);
	        // Closing here makes a failed flush surface as an IOException inside the try; the
	        // second close in finally has no further effect.
	        out.close();
	    }
	   catch (FileNotFoundException e){
		   throw new In2testException("Fil.write","Error escribiendo fichero "+fn,ExceptionWrapper.wrap(e));
	   }
	    catch (IOException e) {
	    	throw new In2testException("Fil.write","Error escribiendo fichero "+ fn,ExceptionWrapper.wrap(e));
	    }
	    finally {
	    	close(out);
	    	close(fos);
	    }
	}

	/**
	 * Lee fichero con codificacion UTF8
	 */
	public static String readUTF8 (String fn, boolean throwFileNotFound) {
		 StringBuilder buffer = new StringBuilder();
		FileInputStream fis = null;
		InputStreamReader isr = null;
		Reader in = null;
		try {
			fis = new FileInputStream(fn);
			isr = new InputStreamReader(fis, "UTF8");
			in = new  BufferedReader(isr);
			int ch;
			while ((ch = in.read()) > -1) {
			    buffer.append((char)ch);
			}
			in.close();
			return (buffer.toString());
		} catch(FileNotFoundException e){
			if(throwFileNotFound)
				throw new In2testException("Fil.read","Error leyendo fichero "+fn,ExceptionWrapper.wrap(e));
			else
				return null;
		} catch (IOException e) {
			throw new In2testException("Fil.read","Error leyendo fichero "+fn,ExceptionWrapper.wrap(e));	
		}
		finally {
			// Closes from the outermost reader inward; closing an already closed reader or stream
			// has no effect.
			close(in);
			close(isr);
			close(fis);
		}
	}

	//Cerramos todo lo cerrable encapsulado dentro de In2testException
	private static void close(Writer f) {
		try {
			if (f!=null)f.close();
		} catch (IOException e) {
			throw new In2testException("Fil","Error closing FileWriter",ExceptionWrapper.wrap(e));
		}
	}
	private static void close(Reader f) {
		try {
			if (f!=null) f.close();
		} catch (IOException e) {
			throw new In2testException("Fil","Error closing FileReader",ExceptionWrapper.wrap(e));
		}
	}
	private static void close(OutputStream f) {
			try {
				if (f!=null) f.close();
			} catch (IOException e) {
				throw new In2testException("Fil","Error closing FileOutputStream",ExceptionWrapper.wrap(e));
			}
	}
	private static void close(InputStream f) {
		try {
			if (f!=null)f.close();
		} catch (IOException e) {
			throw new In2testException("Fil","Error closing FileInputStream",ExceptionWrapper.wrap(e));
		}
	}

} //class
