package in2test.util.ui;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JTextField;

/**
 * Input that accepts only an integer
 * with a minimum-maximum constraint, both minValue and maxValue are allowed values
 */
public class UIInputInteger extends UIInput {
	private static final long serialVersionUID = -9116285663227507196L;
	
	private long minValue=Long.MIN_VALUE;
	private long maxValue=Long.MAX_VALUE;
	/**
	 * 
	 * @param label for the associated component
	 * @param content UI component for editing text, a JTextField is recommended (setPreferredSize can be used)
	 * @param inABox 0 if no box is used, > 0 if horizontal box, < 0 if vertical box
	 * @param dbColumn associated db column name
	 * @param required if field is mandatory
	 * @param minValue
	 * @param maxValue
	 * @param container if not null, add components in this container
	 */
	public UIInputInteger(String label,JTextField content,int inABox,String dbColumn,boolean required,long minValue,long maxValue,Container container){
		// required maps to a minimum size of 1, so the base check only enforces non-empty.
		// allowedValues is null, so the range check always runs.
		super(label,content,inABox,dbColumn,required?1:0,null,container);
		this.minValue=minValue;
		this.maxValue=maxValue;
		Dimension pref=txtContainer.getPreferredSize();
		// The width is capped at 85 pixels and the height at the preferred height.
		txtContainer.setMaximumSize(new Dimension(85,(int)pref.getHeight()));
	}
	/**
	 * @return the integer value of the text field as a SQL numeric literal, or NULL if the text is empty
	 * @throws NumberFormatException if the text is not an integer
	 */
	@Override
	public String getTextSQL() {
		String txt=getText().trim();
		if (txt.length()==0) return "NULL";
		// Parsing and reprinting normalises the value, e.g. "007" gives "7". Non-integers and
		// values outside the long range throw NumberFormatException.
		return Long.toString(Long.parseLong(txt));
	}
	/**
	 * @return parsed text of the text field
	 */
	public long getLong() {
		return Long.valueOf(getText());
	}
	/**
	 * @param defaultValue returned when no value is in text field
	 * @return parsed text of the text field, or default value if empty
	 */
	public long getLong(long defaultValue) {
		// Only an exactly empty field returns the default; padded or whitespace-only text is
		// parsed untrimmed and throws.
		if (txtContainer.getText().equals("")) return defaultValue;
		return Long.valueOf(txtContainer.getText());
	}
	/**
	 * @return parsed text of the text field
	 */
	public int getInt() {
		// Values outside the int range throw, even when they are within minValue and maxValue.
		return Integer.valueOf(getText());
	}
	/**
	 * @param defaultValue returned when no value is in text field
	 * @return parsed text of the text field, or default value if empty
	 */
	public int getInt(int defaultValue) {
		if (txtContainer.getText().equals("")) return defaultValue;
		return Integer.valueOf(txtContainer.getText());
	}
	/**
	 * If the minimunFieldLength greater than 0 then the input is validated in terms of length
	 * If the text field value is not an Integer or it is out of the minimum-maximum range then an error message is returned
	 * @return "" if no error, error text otherwise
	 */
	@Override
	public String getValidationMessage(){
		String generalMessage=super.getValidationMessage();
		if (generalMessage.length()>0) return generalMessage;
		// An empty optional field passes without parsing.
		if (getText().trim().length()==0) return "";
			
		long num=0;
		try {
			num=getLong();
		} catch(Exception e) {
			return message("Field value must be integer");
		}
		// Bounds are inclusive, e.g. min 1 and max 10 accept "10" and reject "0".
		if (allowedValues==null) {
			if (num<minValue || num>maxValue) return message("Field value must be between "+minValue+" and "+maxValue);
		}
		
		return "";
	}
}
