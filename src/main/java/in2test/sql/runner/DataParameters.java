package in2test.sql.runner;

import giis.tdrules.query.params.DataParameterSet;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

/**
 * 
 * Keeps an optional array of DataParameterSet, created for multiparameter substitutions of 
 * mutants and fpcrules. This class is typically used to hold parameter values for mutant variants 
 * or fpcrule assertion values choices. Sets have a current position.
 * </p>
 * Supports multiple insertions and retrievals.
 * Not thread-safe.
 */
public class DataParameters {
	/**
	 * List of parameters to use.
	 */
	private List<DataParameterSet> paramList=new ArrayList<>();
	/**
	 * Current position in the list.
	 */
	private int currentPosition=0;
	
	/**
	 * Creates empty DataParameters object.
	 */
	public DataParameters() {}

	/**
	 * The given list is used directly rather than copied, so later changes to it show up here.
	 */
	public DataParameters(List<DataParameterSet> paramList) {
		this.paramList = paramList;
	}

	/**
	 * Creates a list with a single DataParameterSet built from the given xml parameters.
	 */
	public DataParameters(String xmlParameters) {
		paramList.add(new DataParameterSet(xmlParameters));
	}

	/**
	 * Creates another instance of this object with a DataParameterSet clon of each parameter on the list.
	 * Keeps currentPosition for cloned parameter list.
	 * @return	Clone of this DataParameters with clon parameters.
	 */
	public synchronized DataParameters cloneParameters() {
		// Each set is cloned, so changes to the clone never reach the sets of this object.
		DataParameters clon=new DataParameters();
		for (int i=0; i < paramList.size() ; i++) {
			DataParameterSet clonSet=paramList.get(i);
			clon.paramList.add(clonSet.cloneParameterSet());
		}
		// The clone keeps the same current position, so iteration continues from the same row.
		clon.currentPosition=this.currentPosition;
		return clon;
	}
	
	/**
	 * Returns true if the given parameters object is not instantiated or list is empty.
	 * @param params	Parameters to check
	 * @return	true if null or empty
	 */
	public static boolean isEmpty(DataParameters params) {
		return (params==null) || (params.size()==0);
	}
	
	/**
	 * Returns true if exists a row in the list at the current position.
	 * @return true if current row exists.
	 */
	public boolean hasNext() { return currentPosition < paramList.size(); }
	
	/**
	 * Moves the current pointer to the next row.
	 */
	public void moveNext() {
		// There is no bound check here; once past the end, get() throws but getMap and apply fall
		// back to empty or unchanged.
		currentPosition++;
	}
	
	/**
	 * Moves the current pointer to the first row.
	 */
	public void moveFirst() {
		currentPosition=0;
	}

	/**
	 * Adds a new empty row at the end of the list.
	 */
	public void addNewRow() {
		paramList.add(new DataParameterSet());
	}
	
	/**
	 * Adds the name/value pair to the last row.
	 * @param name	Parameter name
	 * @param value	Parameter value
	 */
	public void add(String name, String value) {
		// Values go into the last row, so addNewRow must be called first; on an empty list this
		// index is -1 and get throws.
		if (name.equals("") || value.equals("")) throw new RuntimeException("DataParameters.add: name and value can't be empty");
		get(paramList.size()-1).add(name, value);
	}
	
	/**
	 * Returns a DataParameterSet at the given position.
	 * @param position	Position of parameter set from zero.
	 * @return	Parameters at given position.
	 */
	public DataParameterSet get(int position) {
		return paramList.get(position);
	}
	
	/**
	 * Returns the current element of the list as a DataParameterSet.
	 * @return	Parameters at the current position
	 */
	public DataParameterSet get() {
		return get(currentPosition);
	}
	
	/**
	 * Returns a map containing parameters of the current position.
	 * </p>If there are no current position returns empty map.
	 * @return	Sorted map containing parameters from the current position.
	 */
	public SortedMap<String, String> getMap() {
		// When the position is past the end, an empty map is returned instead of throwing.
		DataParameterSet current= (hasNext()) ? get(currentPosition) : new DataParameterSet();
		return current.getMap();
	}
	
	/**
	 * How many parameters sets exists in this object.
	 * @return how many parameters sets
	 */
	public int size() { return paramList.size(); }
	
	/**
	 * Substitutes all parameter declarations found in the given text using parameter values set to the current position.
	 * </p> No parameters set means no processing.
	 * @param sql	String to process with parameter substitutions.
	 * @return	New sql string substituting parameters when found in at current position.
	 */
	public String apply(String sql) {
		// Once the position is past the end, the text comes back unchanged.
		if (!paramList.isEmpty() && hasNext() ) return get().apply(sql);
		return sql;
	}
}
