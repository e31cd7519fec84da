package in2test.util.ui;

import in2test.util.In2testException;
import in2test.util.TimeCounter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Button that adds itself to a container and dispatches its action command
 */
public class UIButton extends JButton {
	private static final long serialVersionUID = -2379510566289401517L;
	private String btnName="";
	
	/**
	 * Create the button and add it to the containing component.
	 * Using the same btn label, set a different action and listener class
	 * @param text label for the button
	 * @param listenerClass class that contains the actionPerformed method to be executed when the button is pressed
	 * @param container component that will contain this button, can be null
	 */
	public UIButton(String text,ActionListener listenerClass, JComponent container){
		super(text);
		if (container!=null) container.add(this);
		// The component name is "btn-" plus the label, so a label "Save" gives the name
		// "btn-Save".
		btnName="btn-"+text;
		setAlignmentX(LEFT_ALIGNMENT);
		setName(btnName);
		// The action command is the label, so pushed() and action() compare against the label
		// text.
		setActionCommand(text);
		addActionListener(listenerClass);
	}
	/**
	 * @param e from actionPerformed
	 * @return true if this button was pressed,based on the action label
	 */
	public boolean pushed(ActionEvent e){
		// Only the command string is compared, so two buttons with the same label both report true
		// for the same event.
		return e.getActionCommand().equals(getActionCommand());
	}
	/**
	 * @return 	the action to be executed for this button,based on the action label
	 */
	public String action(){
		if (getActionCommand().equals("")) throw new In2testException("UIButton.action","Action name not defined for button "+btnName);
		return getActionCommand();
	}
	/**
	 * Execute this button actions, as if it were pushed by the user from a user thread (not main swing thread).
	 * Uses invokeandwait
	 * @param container listener that receives the action
	 * @param delay milliseconds to wait after the action, if greater than 0
	 */
	public void push(final ActionListener container,int delay){
		final ActionEvent ac=new ActionEvent(this, 1, getActionCommand());
		try {
			// This blocks until the listener returns, and it throws an Error if called from the
			// Swing event thread itself.
			SwingUtilities.invokeAndWait(
				new Runnable() {//may be called back from a thread different from the main swing thread
					   @Override
					   public void run() {
						   container.actionPerformed(ac);
					   }
				});
		} catch (InvocationTargetException e) {
			// An exception thrown by the listener arrives wrapped in InvocationTargetException and
			// is wrapped again here.
			throw new In2testException("UIButton.push","Error en llamada",e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before throwing, so callers further up still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw new In2testException("UIButton.push","Error en llamada",e);
		}
		// The wait starts only after the listener has finished; 0 or a negative delay means no
		// wait.
		if (delay>0) TimeCounter.sleep(delay);
	}
	/**
	 * Execute this button actions, as if it were pushed by the user from a user thread (not main swing thread).
	 * Uses invokeandwait
	 * @param container listener that receives the action
	 */
	public void push(final ActionListener container){
		push(container,0);
	}
}
