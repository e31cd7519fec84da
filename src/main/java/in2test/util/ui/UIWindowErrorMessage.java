package in2test.util.ui;

/**
 * Message for the user thrown by an action of a window: the window shows it as a message,
 * not as an error (no error settings are saved)
 */
public class UIWindowErrorMessage extends RuntimeException {
	private static final long serialVersionUID = -4411920530870123717L;

	/**
	 * @param message text shown to the user
	 */
	public UIWindowErrorMessage(String message) {
		// Being unchecked, it can be thrown from executeActions, which declares no exceptions.
		super(message);
	}
}
