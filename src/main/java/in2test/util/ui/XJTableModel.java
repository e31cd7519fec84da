package in2test.util.ui;

import giis.portable.xml.tiny.XNode;

import in2test.util.Str;
import in2test.util.StrCI;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives specific functions for a JTable, so that its functions can be used
 * in a much simpler way.
 */
public class XJTableModel extends AbstractTableModel
{
  /**
   * Logger, static for performance reasons.
   */
  public final static Logger log=LoggerFactory.getLogger(XJTableModel.class);

  /**
   * In some cases it may be useful to show some internal logging
   * in the screen, just to debug eventual problems. It may be changed internally.
   */
  public static final boolean LOG = false;

  /**
   * Only a marker value; the data lists are transient, so a serialized model holds none of its
   * rows.
   */
  static final long serialVersionUID=0L; // just to avoid a warning

  /**
   * Data inside the table.
   * This defines a matrix: first dimension for the row, second dimension for the col
   */
  protected transient List<Object> datos;

  /**
   * Class of the different columns. All the rows of the same column must be of the same class.
   */
  protected transient List<Class> clases;

  /**
   * Name of the columns. Labels.
   */
  protected transient List<String> etiquetas;

  /**
   * Allow editing the cells or not. By default it is allowed.
   */
  protected boolean editableCells = true;

  /**
   * For each column which sort order was used last, so that using toggle each time the cell is clicked
   * we can switch between asc and desc for each of the columns.
   */
  protected boolean[] sortOrders;

  /**
   * After loading the data, for each column some total values are stored to show them in the bottom row.
   * There is an item on the array for each column. The type of the Object depends on the column type.
   * If a column should not be totalized, this item for that column remains empty.
   */
  protected transient List<Comparable> totalValues;

  /**
   * For each column totalValues indicate the algorithm for storing each value:
   * int for cumulative sum of values, percent for percentages or "" for not totalizing.
   */
  protected transient List<String> totalCodes;

  /**
   * If a column should calculate percentages,
   * this value indicates which columns from the current view
   * are used as numerator and denominator.
   */
  protected transient List<Object> numeratorList;
  /**
   * Kept parallel to numeratorList: one entry per column, holding a column name for percent
   * columns and "" otherwise.
   */
  protected transient List<Object> denominatorList;

  /**
   * If a column must multiply integer values, that factor must be here.
   */
  protected transient List<Double> scales;

  /**
   * Used to indicate how much fixed are the columns from the left.
   * These are some columns that can be sorted but will remain in the same
   * position.
   */
  protected int columnasFijas = 0;

  /**
   * This is used to specify which columns should be ignored because these
   * are already shown in another column.
   */
  protected transient List<String> ignoreColumns;

  /**
   * This is used to specify which columns to be added must ignore this control.
   * It is intended to show them in the last position.
   */
  protected transient List<String> noignoreColumns;

  /**
   * This is used to specify which columns should appear in the first position,
   * in case unknown and many, that corresponds to the context, etc.
   */
  protected transient List<String> startColumns;

  /**
   * The structure has been set up with addColumn and is not taken from the loaded data.
   */
  public boolean fixedStructure = false;

  /**
   * Columns should have fixed width, no auto-fit.
   */
  public boolean fixedColumnWidths = false;

  /**
   * Whether a total row is added at the bottom of the table, for showing percentages and totals.
   */
  private boolean hasTotalRow = false;

  /**
   * Listener class to detect click on the headerrow, so that it detects sorting the columns after every click:
   */
  public class ColumnListener extends MouseAdapter
  {
    protected JTable table;

    /**
     * Constructor method
     * @param t Table affected.
     */
    public ColumnListener(JTable t)
    {
      table = t;
    }

    /**
     * Method invoked when the mouse button is clicked
     * @param e Event data.
     */
    @Override
    public void mouseClicked(MouseEvent e)
    {
      TableColumnModel colModel = table.getColumnModel();
      int columnModelIndex = colModel.getColumnIndexAtX(e.getX());
      // Nothing to sort right of the last column or before any data is loaded
      if (columnModelIndex < 0 || datos.isEmpty())
        return;
      // The clicked view column is turned into a model index, so sorting still works after the
      // user reorders columns.
      int modelIndex = colModel.getColumn(columnModelIndex).getModelIndex();

      log.trace("Sorting model index "+modelIndex+" : "+getColumnName(modelIndex));
      // Compares the view index, not modelIndex
      if (columnModelIndex < getColumnCount())
      {
        sortOrders[modelIndex] = !sortOrders[modelIndex];
        // If it has percentages and totals, they should not be sorted as the others:
        Object savTotals = null;
        if (hasTotalRow)
        {
          // The total row is taken out before sorting so it always stays as the last row.
          savTotals = datos.get(datos.size() - 1);
          datos.remove(datos.size() - 1);
        }

        // Before sorting the data, using the selected position for putting it back after sorting:
        int selectedRow = table.getSelectedRow();
        if(selectedRow >= 0)
        {
          for(int i = 0; i < datos.size(); i++)
          {
            List<Boolean> row = (List<Boolean>)datos.get(i);
            // Each row temporarily gets a trailing true/false marker so the selected row can be
            // found again after sorting moves it.
            row.add(i == selectedRow);
          }
        }

        // Sort:
        Collections.sort(datos,new MyComparator(sortOrders[modelIndex], modelIndex));

        // Putting back the selected position:
        if(selectedRow >= 0)
        {
          selectedRow = -1;

          for(int i = 0; i < datos.size(); i++)
          {
            List row = (List)datos.get(i);
            Boolean selected = (Boolean)row.get(row.size() - 1);
            if(selected)
            {
              selectedRow = i;
            }

            // The marker is always removed, even from unselected rows, so the rows go back to
            // their original width.
            row.remove(row.size() - 1);
          }

          if(selectedRow >= 0)
          {
            table.setRowSelectionInterval(selectedRow,selectedRow);
          }
        }

        // END put back the selected position

        if (hasTotalRow)
        {
          // The total row is appended back last, after the markers were removed, because it never
          // had a marker.
          datos.add(savTotals);
        }
        table.repaint();
      }
    }
  }

  // Manual comparator to compare the columns values, using as default a string comparison
  // but making another comparison for the integers column values (so that they are sorted numerically
  // and not as strings).
  class MyComparator implements Comparator
  {
    /**
     * The sorting method to be used in this column
     */
    protected boolean isSortAsc;
    protected int sortCol;

    /**
     * Constructor: Sets the sorting method for this column
     * @param sortAsc Sorting method
     * @param col Column
     */
    public MyComparator(boolean sortAsc, int col)
    {
      isSortAsc = sortAsc;
      sortCol = col;
    }


    /**
     * @param o1 Object to be sorted
     * @param o2 Object to be sorted
     * @return Return an integer so that Collections.sort() can move the rows
     * one by one as they should finally appear.
     */
    @Override
    public int compare(Object o1, Object o2)
    {
      // to compare fairly, we compare using the string
      // (TODO improve by adding also the class if necessary, or integers or percentages)
      // TODO handle nulls
      List row1 = (List)o1;
      List row2 = (List)o2;
      // Uses >= where sortCol itself must exist; a row exactly sortCol long would throw
      // IndexOutOfBounds on the get below.
      if(row1.size() >= sortCol && row2.size() >= sortCol)
      {
        String s1 = row1.get(sortCol).toString().trim();
        String s2 = row2.get(sortCol).toString().trim();

        // Avoid empty and null strings, they should appear 1st and 2nd.
        if(s1.equals("") && s2.equals("")) return 0;
        if(s1.equals("") && !s2.equals("")) return -1;
        if(!s1.equals("") && s2.equals("")) return 1;

        // Sort algorithm:
        int result=0;

        try
        {
          // Integer and Long columns compare numerically, so "9" sorts before "10"; other classes
          // compare as text.
          if(getColumnClass(sortCol) == Integer.class)
          {
            result = (new Integer(s1)).compareTo(new Integer(s2));
          }
          else if(getColumnClass(sortCol) == Long.class)
          {
            result = (new Long(s1)).compareTo(new Long(s2));
          }
          else
          {
            result = s1.compareTo(s2);
          }

          if(!isSortAsc)
          {
            result = -result;
          }
        }
        catch(RuntimeException e)
        {
          // On a parse failure the result stays 0, so those two rows are treated as equal.
          log.trace("Can't compare "+s1+" to "+s2+": "+e.toString(),e);
        }

        return result;
      }
      // Else (one list is smaller than the other)
      else
        return 0;
    }

    /**
     * @param obj Object to compare
     * @return True is equals, false otherwise
     */
    @Override
    public boolean equals(Object obj)
    {
      if (obj instanceof MyComparator)
      {
        MyComparator compObj = (MyComparator)obj;
        // Only the direction is compared; sortCol is not part of equality.
        return (compObj.isSortAsc == isSortAsc);
      }
      return false;
    }
  }

  /**
   * Data must already be in the XNode tree.
   * @param rs the ResultSet containing data,
   * @param columnasFijas indicates how much fixed are the columns.
   * These are some columns that can be sorted but will remain in the same
   * position.
   */
  public XJTableModel(final XNode rs,final int columnasFijas)
  {
    if(rs == null)
    {
      // Both value and structure lists must exist before any count method is called; otherwise
      // getRowCount and getColumnCount would hit null lists.
      resetValues();
      resetStructure();
    }
    else
    {
      loadResultSet(rs);
    }

    // Set after loading, so isCellEditable uses it from then on.
    this.columnasFijas = columnasFijas;
  }

  /**
   * Building method without any values
   */
  public XJTableModel()
  {
    this(null,0);
  }

  /**
   * Reset all the structure and sets all to new empty data.
   * This is used internally, as every time new data is loaded
   * all is reset.
   */
  private void resetStructure()
  {
    clases = new LinkedList<Class>();
    etiquetas = new LinkedList<String>();
    totalCodes = new LinkedList<String>();
    scales = new LinkedList<Double>();
    // No column is totalized until one is added again
    hasTotalRow = false;

    // Clearing this flag makes the next load take the column names from the data again.
    fixedStructure = false;
  }

  /**
   * Sets all the values that are stored for each of the rows.
   * This is used internally, as every time new data is loaded
   * all is reset.
   */
  private void resetValues()
  {
    datos = new LinkedList<Object>();
    totalValues = new LinkedList<Comparable>();
    numeratorList = new LinkedList<Object>();
    denominatorList = new LinkedList<Object>();
  }

  // Just some implementations of the AbstractTableModel
  @Override
  public int getColumnCount()
  {
    return etiquetas.size();
  }

  @Override
  public int getRowCount()
  {
    return datos.size();
  }

  @Override
  public String getColumnName(int col)
  {
    return etiquetas.get(col).toString();
  }

  @Override
  public Object getValueAt(int row, int col)
  {
    return ((List)datos.get(row)).get(col);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public Class getColumnClass(int c)
  {
    return clases.get(c);
  }

  /**
   * Indicate whether cells in the table can be edited or not
   * @param editable True for allowing editing, false otherwise
   */
  public void setEditableCells(boolean editable)
  {
    editableCells = editable;
  }

  /**
   * Avoids editing non-fixed columns:
   * @param row number of row to be edited
   * @param col number of column to be edited
   * @return true if can be modified, false otherwise
   */
  @Override
  public boolean isCellEditable(int row, int col)
  {
    // The first columnasFijas columns are never editable, even when editableCells is true.
    return editableCells && col >= columnasFijas;
  }

  /**
   * Ignore a very concrete column.
   * It is usually done when the column data is already shown in another column.
   * @param col the column to be ignored.
   */
  public void ignoreColumn(String col)
  {
    if(ignoreColumns == null) ignoreColumns = new ArrayList<String>();
    ignoreColumns.add(col);
  }

  /**
   * Do not ignore a very concrete column.
   * Usually it is because the column data will be shown at the last column.
   * @param col the column to not be ignored.
   */
  public void noignoreColumn(String col)
  {
    if(noignoreColumns == null) noignoreColumns = new ArrayList<String>();
    noignoreColumns.add(col);
  }

  /**
   * This defines the structure. It must be define in the right order.
   * @param colName Name of the column
   * @param format Example to identify object type
   * @param total Totalize: int for cumulative sum of values, percent for percentages, blank for not totalizing.
   * @param numerator Numerator column to use for calculating percentages
   * @param denominator Denominator column to use for calculating percentages
   * @param scale This is a scale that must be applied to all integer values of this column.
   */
  public void addColumn(final String colName, final Object format,
      String total, final String numerator, final String denominator,
      final Double scale)
  {
    if(etiquetas == null)
    {
      // The first addColumn call creates all the parallel lists; later calls only append to them.
      resetStructure();
      resetValues();
    }

    // Once a column is added by hand, loads stop rebuilding the columns and stop guessing their
    // classes.
    fixedStructure = true;
    etiquetas.add(colName);
    scales.add(scale);

    // Percentages and totals:
    total = total==null?"":total;
    totalCodes.add(total);

    if(total.equals("int"))
    {
      // A Long start value is needed because addRowTotal casts it to Long when adding each row's
      // value.
      totalValues.add(new Long(0));
      hasTotalRow = true;
    }
    else
    {
      // Every column gets an entry so that totalValues, totalCodes, scales and clases stay aligned
      // by column index.
      totalValues.add("");
    }

    // Calculating the class (based on the object parameter)
    if(format==null)
    {
      // A missing format defaults to String.class.
      clases.add(String.class);
    }
    else
    {
      clases.add(format.getClass());
    }
    // Percentages and totals:
    numeratorList.add(total.equals("percent") || total.equals("ipercent")? numerator : "");
    denominatorList.add(total.equals("percent") || total.equals("ipercent")? denominator : "");
  }

  /**
   * This defines the structure. It must be define in the right order.
   * Default scale is 1.
   * @param colName Name of the column
   * @param format Example to identify object type
   * @param total Indicates how to calculate total value, according to this column
   * @param numerator Numerator column to use for calculating percentages
   * @param denominator Denominator column to use for calculating percentages
   */
  public void addColumn(final String colName, final Object format,
      final String total, final String numerator, final String denominator)
  {
    addColumn(colName, format, total, numerator, denominator, new Double(1.0));
  }

  /**
   * This defines the structure. It must be define in the right order.
   * Numerator and denominator values are empty.
   * @param colName Name of the column
   * @param format Example to identify object type
   * @param total Indicates how to calculate total value, according to this column
   * @param scale This is a scale that must be applied to all integer values of this column.
   */
  public void addColumn(final String colName, final Object format,
      final String total, final Double scale)
  {
    addColumn(colName, format, total, "", "", scale);
  }

  /**
   * This defines the structure. It must be define in the right order.
   * Numerator and denominator values are empty and default scale is 1.
   * @param colName Name of the column
   * @param format Example to identify object type
   * @param total Indicates how to calculate total value, according to this column
   */
  public void addColumn(final String colName, final Object format,
      final String total)
  {
    addColumn(colName, format, total, "", "", new Double(1.0));
  }

  /**
   * Get a String with all the values inside the table
   * @param startCol First column to get data, zero is the first and default
   * @param endCol First column not included, default is 'infinity'
   * @return Text in csv format with all the data inside the table
   */
  public String getCsvData(int startCol, int endCol)
  {
    StringBuilder sb=new StringBuilder();
    for (int i=0; i<datos.size(); i++)
    {
      sb.append((i==0?"":"\n"));
      List row=(List)datos.get(i);
      // Rows shorter than endCol simply stop early; with the default upper limit every column is
      // written.
      for (int j=startCol; j<row.size() && j<endCol; j++)
      {
        // Values are joined with commas and not quoted, so a value that contains a comma splits
        // into extra fields.
        sb.append((j==startCol?"":",")+row.get(j).toString());
      }
    }
    return sb.toString();
  }

  /**
   * Get a String with all the values inside the table
   * @return Text with all the data inside the table
   */
  public String getCsvData()
  {
    return getCsvData(0, Integer.MAX_VALUE);
  }

  /**
   * If not present yet, adds columns and rows to the current Table.
   * Updates table with the data. The name of the columns, if not fixed previously,
   * are taken from the attributes and children of the first row.
   * @param rs XNode tree containing the data
   */
  public void loadResultSet(final XNode rs)
  {
    if(rs==null)
    {
      return;
    }

    // Loading all the columns names when only they depend on
    // the columns names from the content:
    if(!fixedStructure)
    {
      // Without a fixed structure, every load throws away the old columns and rows and rebuilds
      // them from this data.
      resetStructure();
      resetValues();

      if(ignoreColumns==null)
      {
        ignoreColumns = new ArrayList<String>();
      }

      if(noignoreColumns==null)
      {
        noignoreColumns = new ArrayList<String>();
      }

      if(startColumns==null)
      {
        startColumns = new ArrayList<String>();
      }
    }
    else if (hasTotalRow && !datos.isEmpty())
    {
      // The total row of the earlier load goes, it is added again after the new rows
      datos.remove(datos.size() - 1);
    }

    // Loading all the rows (we also use this to init some arrays used for percentages and totals)
    int rowCount = 0;
    for (XNode xni:rs.getChildren())
    {
      // Only the first row decides the columns; attributes or children that appear in later rows
      // only are never shown.
      if (rowCount==0 && !fixedStructure)
      {
        // 1st row (needs to initialize):
        List<String> attrs = xni.getAttributeNames();
        for(int i=0;i<attrs.size();i++)
        {
          if(StrCI.isIn(attrs.get(i), ignoreColumns) == false)
          {
            etiquetas.add(attrs.get(i));
          }
        }

        for(XNode xattr:xni.getChildren())
        {
          if(StrCI.isIn(xattr.name(), ignoreColumns) == false)
          {
            etiquetas.add(xattr.name());
          }
        }

        // Then columns added in the noignore list will appear, without any order.
        for(int i=0; i<noignoreColumns.size(); i++)
        {
          if(StrCI.isIn(noignoreColumns.get(i), etiquetas) == false)
          {
            etiquetas.add(noignoreColumns.get(i));
          }
        }

        // Checking columns that should appear _before_ other, not to be confused with the fixed columns
        if(!startColumns.isEmpty())
        {
          // The loop stops at the columns already moved to the front, so they are not scanned again.
          int moved = 0;
          for (int i=etiquetas.size() - 1; i>=moved; i--)
          {
            if(Str.isIn(etiquetas.get(i), startColumns))
            {
              String sav=etiquetas.get(i);
              etiquetas.remove(i);
              // Each match is moved to index 0, so the start columns end up in the order they had
              // in the data.
              etiquetas.add(0, sav);
              // The column shifted into position i is looked at next
              moved++;
              i++;
            }
          }
        }

        for (int i=0; i<etiquetas.size(); i++)
        {
          // Every column starts as String; numeric columns are found after all rows are loaded.
          clases.add(String.class);
            // because we don't know the actual type until the value is set.
        }

        // Percentages and totals:
        for (int i=0; i<etiquetas.size(); i++)
        {
          totalCodes.add("");
          totalValues.add("");
          numeratorList.add("");
          denominatorList.add("");
        }
      }

      rowCount++;

      // Adding row with empty incremental values
      List<String> content = new ArrayList<String>();
      for(int i=0; i < etiquetas.size(); i++)
      {
        String name = etiquetas.get(i);
        String total = totalCodes.get(i);

        String value;

        if(!total.equals("percent") && !total.equals("ipercent"))
        {
          value = xni.getAttribute(name);

          // An empty attribute falls back to a child element with the same name, and then to "".
          if(value.equals(""))
          {
            // If there is an xml child with this name, then use its value.
            XNode xvalue = xni.getChild(name);
            value = xvalue==null ? "" : xvalue.innerText();
          }

          // Adding the total:
          addRowTotal(i,value);

          // Then we apply the scale, no scale for percentages
          Object valueObj = scaleValue(value,i);
          value = valueObj == null ? null : valueObj.toString();
        }
        else
        {
          // Percent cells are computed from this row's numerator and denominator attributes, not
          // read from the data.
          String numerator = xni.getAttribute((String)numeratorList.get(i));
          String denominator = xni.getAttribute((String)denominatorList.get(i));

          value = Str.ratio(numerator,denominator,100, 100, "", total.equals("ipercent"));
        }

        content.add(value);
      }

      // datos.add adds a row to whatever is already there; with a fixed structure, rows from
      // earlier loads stay.
      datos.add(content);
    }

    // Finally, if there is a row total, update it
    if(hasTotalRow)
    {
      List<Object> content = new ArrayList<Object>();
      for(int i=0; i < etiquetas.size(); i++)
      {
        String total = totalCodes.get(i);

        // Columns with no total code get an empty cell in the total row.
        if(!total.equals(""))
        {
          if(!total.equals("percent") && !total.equals("ipercent"))
          {
            // For integer values, scale adjust if any:
            content.add(scaleValue(totalValues.get(i), i));
          }
          else
          {
            // Calculating the percentage from the totals of the numerator and denominator columns
            String value = "";
            try
            {
              // The numerator and denominator columns are found by name; an unknown name gives -1,
              // so this throws and the cell stays "".
              int index = etiquetas.indexOf(numeratorList.get(i));
              String numerator = totalValues.get(index).toString();

              index = etiquetas.indexOf(denominatorList.get(i));
              String denominator = totalValues.get(index).toString();

              value = Str.ratio(numerator, denominator,
                  100, 100, "", total.equals("ipercent"));
              content.add(value);
            }
            catch(RuntimeException ex)
            {
              log.trace("XJTableModel.loadResultSet: Exception while computing totals", ex);
              content.add(value);
            }
          }
        }
        else
        {
          content.add("");
        }
      }

      datos.add(content);
    }

    // Inicializa el array de bool que indica si la ordenación de cada columna es ASC o DESC.
    // Por defecto false, es decir:
    // En función de como se ordene en la 1ª selección sera el comportamiento en las precedentes
    sortOrders=new boolean[etiquetas.size()];
    // Every load resets all columns to false, so the first header click on any column sorts
    // ascending.
    for (int i=0;i<sortOrders.length; i++)
    {
      sortOrders[i] = false;
    }

    // Try to guess the real columns classes (integers or others):
    if(!fixedStructure) // otherwise it keeps the format passed as model
    {
      for (int i=0; i<etiquetas.size(); i++)
      {
        // A column becomes Long only when every non-empty value in it parses as a long.
        if(mayBeNumeric(i))
        {
          clases.set(i,Long.class);
        }
      }
    }

    // Finally report table changes:
    fireTableStructureChanged();
  }

  /**
   * If the values of the column are numeric or not
   * @param col column
   * @return TRUE in case everything can be put as long, FALSE otherwise
   */
  private boolean mayBeNumeric(int col)
  {
    // Not perfect but useful
    try
    {
      for(int i=0;i<datos.size();i++)
      {
        Object obj=((List)datos.get(i)).get(col);
        if(obj != null)
        {
          // All cells are assumed to be Strings, as loadResultSet stores them; any other type ends
          // in the catch and gives false.
          String str=(String)obj;
          if(!str.trim().equals("")) // Empty values are not parsed
          {
            Long.parseLong(str);
          }
        }
      }
    }
    catch(RuntimeException e)
    {
      return false;
    }

    return true;
  }

  /**
   * Update row total for the value at a given position
   * @param position Position
   * @param value Add value for this position
   */
  private void addRowTotal(final int position,final String value)
  {
    String code=totalCodes.get(position);

    if(code.equals("int"))
    {
      if(!value.trim().equals(""))
      {
        // A non-numeric value in an int column throws NumberFormatException here and stops the
        // load.
        totalValues.set(position, ((Long)totalValues.get(position)) + Long.valueOf(value));
      }
    }
    else if(!code.equals(""))
    {
      // Other codes just store their own name; percent totals are computed later from the
      // numerator and denominator totals.
      totalValues.set(position, code);
    }
    else
    {
      // Column not totalized
      totalValues.set(position, "");
    }
  }

  /**
   * Calculate scaled values if necessary
   * @param value Value after analyzing the row
   * @param i Position of this column
   * @return The value multiplied by the scale of the column, or the same value
   *  if there is no scale or it can not be applied.
   */
  private Object scaleValue(final Object value,final int i)
  {
    // If there is no scale yet:
    if(scales.size() < i + 1)
    {
      // Missing scale entries mean scale 1; a structure taken from the data never fills scales.
      return value;
    }

    Double scale=scales.get(i);
    // A scale of exactly 1.0 returns the value untouched, so its type is kept.
    if(scale.compareTo(new Double(1.0))==0)
    {
      return value;
    }
    else if(value==null)
    {
      return value;
    }
    else if(value instanceof Long)
    {
      return Math.round(((Long)value)*scale);
    }
    else if(value instanceof Integer)
    {
      return Math.round(((Integer)value)*scale);
    }
    else if(value.equals(""))
    {
      return value;
    }
    else
    {
      // Text values are rounded after scaling, e.g. "7" with scale 0.5 gives 3.5, which becomes
      // "4".
      return String.valueOf(Math.round(Long.valueOf(value.toString())*scale));
    }
  }

  /**
   * Reset data and columns structure
   */
  public void clearResultSet()
  {
    resetValues();
    // Both lists are reset, so fixedStructure goes back to false and columns added by hand are
    // lost.
    resetStructure();

    fireTableStructureChanged();
  }
}
