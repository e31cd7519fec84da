package in2test.util.ui;

import giis.portable.xml.tiny.XNode;

import in2test.util.Fil;
import in2test.util.In2testException;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File utilities using JFileChooser for text fields
 */
public class UIFil {
	/**
	 * Logger of this class
	 */
	public static final Logger log=LoggerFactory.getLogger(UIFil.class);
	/**
	 * One chooser is shared by all methods and created on first use, so each dialog opens in the
	 * directory the last one used.
	 */
	private static JFileChooser fc=null;
	
	private static JFileChooser newJFileChooser(){
		if (fc==null) fc=new JFileChooser();
		return fc;
	}
	/**
	 * Save the content into a user specified file
	 * @param content text to save
	 */
	public static void write(String content,Component parent){
		JFileChooser fc=newJFileChooser();
		int returnVal = fc.showSaveDialog(parent);
        // Any result other than approve is treated as a cancel, and nothing is written.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
        	File file = fc.getSelectedFile();
            Fil.write(file.getAbsolutePath(),content);
            log.trace("Saving: " + file.getAbsolutePath());
        } else {
            log.trace("Save command cancelled by user.");
        }
	}
	/**
	 * See {@link #write(String, Component)}
	 * @param content xml to save, must not be null
	 */
	public static void write(XNode content,Component parent){
		// Checked before the dialog, so a null content never opens a chooser.
		if (content==null) throw new In2testException("UIFil.write","Content is null");
		JFileChooser fc=newJFileChooser();
		int returnVal = fc.showSaveDialog(parent);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
        	File file = fc.getSelectedFile();
            // XML goes through writeUTF8, while the plain text variant uses Fil.write.
            Fil.writeUTF8(file.getAbsolutePath(),content.toXmlDocument());
            log.trace("Saving: " + file.getAbsolutePath());
        } else {
            log.trace("Save command cancelled by user.");
        }
	}
	/**
	 * @return null if no file is selected, otherwise read file
	 */
	public static String read(Component parent){
		JFileChooser fc=newJFileChooser();
		int returnVal = fc.showOpenDialog(parent);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
        	File file = fc.getSelectedFile();
            log.trace("reading: " + file.getAbsolutePath());
            return Fil.read(file, true);
        } else {
            log.trace("Read command cancelled by user.");
        }
		// Callers must handle null when the user cancels or the dialog fails.
		return null;
	}
	/**
	 * @return null if no file is selected,otherwise xml read
	 */
	public static XNode readXNode(Component parent){
		JFileChooser fc=newJFileChooser();
		int returnVal = fc.showOpenDialog(parent);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
        	File file = fc.getSelectedFile();
            log.trace("reading: " + file.getAbsolutePath());
            return new XNode(Fil.read(file.getAbsolutePath()));
        } else {
            log.trace("Read command cancelled by user.");
        }
		return null;
	}
}
