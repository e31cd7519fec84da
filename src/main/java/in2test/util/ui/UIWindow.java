package in2test.util.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the application windows: a panel with a status bar and message windows that
 * dispatches the action commands of its buttons and menus to {@link #executeActions(String)}
 */
public class UIWindow extends JPanel implements ListSelectionListener, ActionListener {
	private static final long serialVersionUID = -6514418250924407718L;
	private static final Logger log=LoggerFactory.getLogger(UIWindow.class);

	/**
	 * Frame that shows this window, null until it is built
	 */
	protected JFrame frame=null;
	/**
	 * Status bar, placed by the subclass that builds the frame
	 */
	protected JLabel statusBar=new JLabel(" ");

	/**
	 * Shows a text in the status bar
	 */
	public void setStatus(String status) {
		// An empty text becomes a space so the label keeps the height of one line of text instead
		// of collapsing.
		statusBar.setText(status==null || status.equals("") ? " " : status);
	}

	/**
	 * Shows a message in a dialog that does not block the window (not modal)
	 * @param title title of the dialog
	 * @param message text of the dialog
	 */
	public void messageWindow(String title, String message) {
		JDialog dialog=new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE).createDialog(frame, title);
		// The dialog is not modal, so actionPerformed returns without waiting for the user to
		// close the message.
		dialog.setModal(false);
		dialog.setVisible(true);
	}

	/**
	 * Runs the action of the command of the event. A {@link UIWindowErrorMessage} is shown as a message;
	 * any other exception is shown as an error after saving the error settings.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		String action=e.getActionCommand();
		// The catch of UIWindowErrorMessage must stay before the catch of RuntimeException. It is
		// a subclass, so otherwise it would be shown as an error and the error settings would be
		// saved.
		try {
			executeActions(action);
		} catch (UIWindowErrorMessage ex) {
			messageWindow("Message", ex.getMessage());
		} catch (RuntimeException ex) {
			log.error("Error executing action "+action, ex);
			// A failure while saving is only logged, so the original error is still shown.
			try {
				saveErrorSettings();
			} catch (RuntimeException ex2) {
				log.error("Can't save the error settings", ex2);
			}
			// A null message falls back to toString(). The help text is appended directly, so
			// getErrorHelp must supply its own separator.
			messageWindow("Error", (ex.getMessage()==null ? ex.toString() : ex.getMessage())+getErrorHelp());
		}
	}

	/**
	 * Actions of the window, to be overridden; this one does nothing
	 * @param action command of the button or menu item
	 */
	public void executeActions(String action) {
		// Unhandled commands are only logged at debug level; nothing is shown to the user.
		log.debug("Action not processed: "+action);
	}

	/**
	 * Saves the settings when an action fails, to be overridden; this one does nothing
	 */
	protected void saveErrorSettings() {
		// nothing to save in a plain window
	}

	/**
	 * @return text added to the error messages to say where to get help, "" for none
	 */
	protected String getErrorHelp() {
		return "";
	}

	/**
	 * Receives the selections of the tables that registered this window; does nothing
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// no selection handling in a plain window
	}
}
