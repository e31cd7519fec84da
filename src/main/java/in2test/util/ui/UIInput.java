package in2test.util.ui;

import in2test.util.In2testException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/**
 * UI input box with label that uses a {@link JTextComponent}
 */
public class UIInput extends Container {
	private static final long serialVersionUID = 3699247665768702666L;
	
	protected int inABox;
	private JLabel lblContainer;
	/**
	 * UI component for text editing in this input
	 */
	public JTextComponent txtContainer;
	private Container txtContainerToAdd; //JScrollPane if JTextArea
	/**
	 * This holds what callers add to a layout: one box when inABox is not 0, otherwise the label
	 * then the text component. getComponents returns it, so this Container's own child list stays
	 * empty.
	 */
	private Container[] components;
	/**
	 * Associated db column name
	 */
	protected String dbColumn;
	/**
	 * Used for checking the field is forced to a minimum size
	 */
	protected int minCharSize;
	/**
	 * The allowed values for this field, can be null
	 */
	protected String[] allowedValues=null;

	/**
	 * Create the components, JScrollPane for the JTextArea case
	 * @param label for the associated component
	 * @param content UI component for editing text
	 * @param inABox 0 if no box is used, > 0 if horizontal box, < 0 if vertical box
	 * @param dbColumn associated db column name
	 * @param minSize minimum size
	 * @param allowedValues the allowed values for this input, or null to ignore this parameter
	 * @param container if not null, add components in this container
	 */
	public UIInput(String label,JTextComponent content,int inABox,String dbColumn,int minSize, String[]allowedValues,Container container){
		lblContainer=new JLabel(label,JLabel.TRAILING);
		lblContainer.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		txtContainer=content;this.dbColumn=dbColumn;minCharSize=minSize;
		this.allowedValues=allowedValues;

		// The text component is named after the label, so inputs with equal labels share a name.
		txtContainer.setName(label);
		txtContainerToAdd=txtContainer;
		// A text area is wrapped in a scroll pane and the pane is what gets added, while
		// txtContainer still refers to the area.
		if (txtContainer instanceof JTextArea) {
			// Create the JScrollPane.
			JScrollPane spContainer = new JScrollPane(txtContainer);
			txtContainerToAdd=spContainer;
		}
		else {
			// Single-line components keep their preferred height as the maximum, so box layouts do
			// not stretch them vertically; the width is unchanged.
			Dimension pref=txtContainer.getPreferredSize();
			Dimension max=txtContainer.getMaximumSize();
			txtContainer.setMaximumSize(new Dimension((int)max.getWidth(),(int)pref.getHeight()));
		}
		
		// A positive value gives a horizontal box and a negative one a vertical box, with the
		// label always first.
		if (inABox!=0) {
			Box box=null;
			if (inABox>0) box=Box.createHorizontalBox();
			else if (inABox<0) box=Box.createVerticalBox();
			
			box.add(lblContainer);
			box.add(txtContainerToAdd);
			
			components=new Container[] {box};
		}
		else {
			components=new Container[]{lblContainer,txtContainerToAdd};
		}
		// With a null container nothing is added, and the caller adds getComponents() later.
		if (container!=null)
			for (int i=0;i<components.length;i++) container.add(components[i]);
	}
	/**
	 * See {@link #UIInput(String, JTextComponent, int, String, int, String[], Container)}
	 * allowedValues is null, meaning not checked
	 */
	public UIInput(String label,JTextComponent content,int inABox,String dbColumn,int minSize,Container container){
		this(label,content,inABox,dbColumn,minSize,null,container);
	}
	/**
	 * @return the components that can be added to the application
	 */
	@Override
	public Container[] getComponents() {
		return components;
	}
	/**
	 * @return true if the text field is empty
	 */
	public boolean isEmpty(){
		// Whitespace-only text counts as empty, because getText trims.
		return getText().equals("");
	}
	/**
	 * @return trimmed text of the text field
	 */
	public String getText(){
		return txtContainer.getText().trim();
	}
	/**
	 * Set the trimmed text to the text field, empty text if s is null.
	 * Example of use: set a UI from a ResultSet.
	 * @param s text
	 */
	public void setText(String s){
		// A null, such as SQL NULL from ResultSet.getString, becomes an empty field.
		if (s==null) txtContainer.setText("");
		else txtContainer.setText(s.trim());
		// Moves the caret to the start so long text shows its beginning.
		txtContainer.setCaretPosition(0);
	}
	/**
	 * Set text from a ResultSet. Example of use:
	 * people.setText(rs,"Name");
	 */
	public void setText(ResultSet rs,String colName){
		try {
			setText(rs.getString(colName));
		} catch (SQLException e) {
			throw new In2testException("UIInput.setText","Exception reading column "+getColumn(),e);
		}
	}
	/**
	 * Translates the UI value to the JDBC representation.
	 * @return trimmed text as a quoted SQL literal (single quotes doubled), or NULL if the text is empty
	 */
	public String getTextSQL() {
		String txt=getText().trim();
		// Empty or whitespace-only text becomes unquoted NULL; O'Brien becomes 'O''Brien'.
		if (txt.length()==0) return "NULL";
		return "'"+txt.replace("'", "''")+"'";
	}
	/**
	 * Change the label for this text field
	 * @param label new label
	 */
	public void setLabel(String label){
		lblContainer.setText(label);
	}

	/**
	 * Change the Line Wrapping status of the text field
	 * @param wrap true is line wrapping is on
	 */
	public void setLineWrap(boolean wrap){
		// true wraps at any character, because word style is switched off; false disables
		// wrapping. Components that are not text areas are ignored.
		if (txtContainer instanceof JTextArea) {
			((JTextArea) txtContainer).setLineWrap(wrap);
			((JTextArea) txtContainer).setWrapStyleWord(!wrap);
		}
	}

	/**
	 * Change the Word Wrapping status of the text field
	 * @param wrap true is Word wrapping is on
	 */
	public void setWordWrap(boolean wrap){
		// true wraps at word boundaries; false disables wrapping.
		if (txtContainer instanceof JTextArea) {
			((JTextArea) txtContainer).setLineWrap(wrap);
			((JTextArea) txtContainer).setWrapStyleWord(wrap);
		}
	}

	/**
	 * @return the db column associated to the text of this input
	 */
	public String getColumn(){
		return dbColumn.trim();
	}
	/**
	 * Can be overrided for more various methods of checking.
	 * If the minimunFieldLength contructor parameter value different than 0 then the user input is validated in terms of length
	 * @return "" if no error, error text otherwise
	 */
	public String getValidationMessage(){
		// The required check runs before the length check, so an empty required field reports
		// "Required field".
		if (minCharSize>0 && txtContainer.getText().trim().length()==0)
			return message("Required field");

		// Leading and trailing spaces do not count, e.g. with minCharSize 3, "ab" fails.
		if (minCharSize>0 && txtContainer.getText().trim().length()<minCharSize)
			return message("Minimun field length is "+minCharSize);
		
		// The match is exact and case-sensitive on trimmed values, so an empty optional field
		// passes only if a blank entry is allowed.
		if (allowedValues!=null) {
			boolean found=false;
			for (int i=0;i<allowedValues.length;i++) {
				if (getText().equals(allowedValues[i].trim())) found=true;
			}
			if (!found) return message("Value is not within allowed values: "+Arrays.toString(allowedValues));
		}
		
		return "";
	}
	/**
	 * Generated exception if validation fails
	 * @throws RuntimeException with the validation message if validation did not get ok
	 */
	@Override
	public void validate() {
		String valMsg=getValidationMessage();
		// Throws the first failing message, already prefixed with the label.
		if (!valMsg.equals("")) throw new In2testException("Validation error",valMsg);
	}
	/**
	 * Prefix the message with the label of the text field
	 * @param msg
	 * @return "'"+label+"': "+msg
	 */
	protected String message(String msg) {
		// For example, label "Name" and "Required field" give 'Name': Required field.
		return "'"+lblContainer.getText()+"': "+msg;
	}
}
