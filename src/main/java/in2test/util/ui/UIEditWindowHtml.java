package in2test.util.ui;

import in2test.util.In2testException;

import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.text.JTextComponent;

/**
 * Reusable window for showing HTML content
 */
public class UIEditWindowHtml extends UIEditWindow implements ActionListener {
	private static final long serialVersionUID = -5134860150437052783L;
	/**
	 * Shows the content located at the url in a non editable pane
	 */
	public UIEditWindowHtml(int rows,int columns, String title,String url){
		// Here the fourth argument is a URL, which the superclass passes to the overridden
		// getTextComponent.
		super(rows,columns,title,url);
	}
	/**
	 * @return container of the text, depends on content type
	 */
	@Override
	public JTextComponent getTextComponent(String textValue) {
		JEditorPane txtContainer=null;
		try {
			// A malformed URL is also an IOException, so both bad URLs and load failures end in
			// In2testException.
			txtContainer = new JEditorPane(new URL(textValue));
		} catch (IOException e) {
			throw new In2testException("UIEditWindowHtml.getTextComponent","Can't open JEditorPane",e);
		}
		txtContainer.setEditable(false);
		return txtContainer;
	}
}
