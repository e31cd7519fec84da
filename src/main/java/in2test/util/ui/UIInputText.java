package in2test.util.ui;

import java.awt.Container;

import javax.swing.text.JTextComponent;

/**
 * Input that accepts a text with only minimum-maximum length constraint,
 * minCharSize and maxTextSize are allowed values
 */
public class UIInputText extends UIInput {
	private static final long serialVersionUID = -7690785525490220803L;
	/**
	 * Used for checking the field has a maximum size
	 */
	private int maxTextSize;

	/**
	 * See {@link UIInput#UIInput(String, JTextComponent, int, String, int, Container)}
	 * @param minSize if field is mandatory (minSize greater than 0), minCharSize checking will be done 
	 * allowed values (it assumes that no allowed values active)
	 */
	public UIInputText(String label,JTextComponent content,int inABox,String dbColumn,int minSize, int maxSize,Container container){
		super(label,content,inABox,dbColumn,minSize,null,container);
		// maxTextSize is compared with the untrimmed length, while the minimum uses the trimmed
		// length.
		maxTextSize=maxSize;
	}
	/**
	 * @return quoted text except for the word NULL (instead of ''), or NULL if the text is empty,
	 * with doubling of single quotes (SQL escape) used for inserts and selects
	 */
	@Override
	public String getTextSQL() {
		String txt=getText().trim();
		// Same literal rule as the base class: "it's" becomes 'it''s' and empty text becomes NULL.
		if (txt.length()==0) return "NULL";
		return "'"+txt.replace("'", "''")+"'";
	}
	/**
	 * If the minimunFieldLength greater than 0 then the user input is validated in terms of length
	 * If the text field length is not within the minSize-maxSize limit, then an error message is returned
	 * @return "" if no error, error text otherwise
	 */
	@Override
	public String getValidationMessage(){
		String generalMessage=super.getValidationMessage();
		if (generalMessage.length()>0) return generalMessage;
		if (allowedValues==null) {
			// Spaces count here, e.g. with a maximum of 5, "abc   " (length 6) fails; a maximum of
			// 0 rejects any non-empty text.
			if (txtContainer.getText().length()>maxTextSize)  //minimo ya se chequeo en free text
				return message("La longitud maxima del campo es "+maxTextSize);
		}
		return "";
	}
}
