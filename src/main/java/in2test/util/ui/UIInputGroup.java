package in2test.util.ui;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * A group of UIInput
 */
public class UIInputGroup {
	/**
	 * List of UIInput
	 */
	protected ArrayList<UIInput> items=new ArrayList<UIInput>();
	/**
	 * @param items for this group, automatically generate db columns section
	 */
	public UIInputGroup(UIInput[] items) {
		// Insertion order decides the order of columns, values and messages.
		for (int i=0;i<items.length;i++) add(items[i]);
	}
	/**
	 * Add the input items to this group
	 */
	public void add(UIInput item) {
		items.add(item);
	}
	protected UIInput get(int i) {
		return items.get(i);
	}
	/**
	 * @return "" if no error, error text otherwise
	 */
	public String getValidationMessage(){
		StringBuilder allmsg=new StringBuilder(); 
		for (int i=0;i<items.size();i++) {
			String msg=get(i).getValidationMessage();
			if (msg.length()!=0) {
				// Messages are joined with newlines; the result is "" when all items pass.
				if (allmsg.length()!=0) allmsg.append("\n");
				allmsg.append(msg);
			}
		}
		return allmsg.toString();
	}
	private String addWithComa(String s0,String s1) {
		// No comma goes before the first element, e.g. "A" then "B" give "A, B".
		if (s0.length()!=0) s0+=", ";
		return s0+s1;
	}
	/**
	 * @return the sql columns, separated with comma ","
	 */
	public String getSQLColumns() {
		String s="";
		// Columns and values follow the same item order, so the INSERT lists line up by position.
		for (int i=0;i<items.size();i++) s=addWithComa(s, get(i).getColumn());
		return s;
	}
	/**
	 * @return the sql values, separated with comma ","
	 */
	public String getSQLValues() {
		String s="";
		for (int i=0;i<items.size();i++) s=addWithComa(s, get(i).getTextSQL());
		return s;
	}
	/**
	 * @return the sql for updating database with values, column names separated with comma ","
	 */
	public String getSQLSet() {
		String s="";
		for (int i=0;i<items.size();i++) s=addWithComa(s, get(i).getColumn()+"="+get(i).getTextSQL());
		return s;
	}
	/**
	 * @return a SQL insert statement for the table specified:
	 * INSERT INTO tableName (columns) VALUES (values)
	 */
	public String getSQLInsert(String table) {
		// Only item values go through getTextSQL; table and the where text are inserted verbatim.
		return "INSERT INTO "+table+" ("+getSQLColumns()+") VALUES ("+getSQLValues()+")";
	}
	/**
	 * @return a SQL update statement for the table specified:
	 * UPDATE tableName SET columns=values WHERE whereCondition
	 */
	public String getSQLUpdate(String table,String whereCondition) {
		return "UPDATE "+table+" SET "+getSQLSet()+" WHERE "+whereCondition;
	}
	/**
	 * Fill all inputs values using the specified db from the ResultSet passed
	 */
	public void fillFromResultSet(ResultSet rs) {
		// rs must already be on a row; each item reads the column named by its own getColumn.
		for (int i=0;i<items.size();i++) get(i).setText(rs,get(i).getColumn());
	}
}
