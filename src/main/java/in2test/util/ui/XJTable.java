package in2test.util.ui;

import giis.portable.xml.tiny.XNode;

import in2test.util.In2testException;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives specific functions for JTable
 * including their containing panel.
 */
public class XJTable extends JTable
{
  /**
   * Logger, static for performance reasons.
   */
  public final static Logger log=LoggerFactory.getLogger(XJTable.class);

  /**
   * In some cases it may be useful to show some internal logging
   * in the screen, just to debug eventual problems. It may be changed internally.
   */
  public static final boolean LOG = false;

  static final long serialVersionUID=0L; // just to avoid a warning
  private boolean autoFitColumns = true;
  // Holding last position (row and column)
  // in order to keep selection after adding new data:
  private int lastSelectedRow = -1;
  private int lastSelectedColumn = -1;

  /**
   * Container panel for the whole Jtable, offering scrolling.
   */
  public JScrollPane panel;

  /**
   * Builds a JTable containing a Panel for properly scrolling the result.
   * First instance, from which the rest take its behaviour by default.
   * @param dimx x dimension of result
   * @param dimy y dimension of result
   * @param autoResizeMode To indicate how columns should be managed in the table
   * @param openWindowOn2Click Indicate whether to open a dialog window when the user
   *   clicks twice on it
   */
  public XJTable(final int dimx,final int dimy, final int autoResizeMode,
                  final boolean openWindowOn2Click)
  {
    // The model must be an XJTableModel because getModel casts to it; any other model makes every
    // model-specific call fail with a ClassCastException.
    super(new XJTableModel());
    this.setPreferredScrollableViewportSize(new Dimension(dimx,dimy));
    // Autoresize mode:
    this.setAutoResizeMode(autoResizeMode);

    // Adding a scroll pane containing this table:
    panel = new JScrollPane(this);

    // Installing a listener on the columns headers, for sorting them nicely:
    installHeaderListener();

    // Turning editing off here keeps a double click from entering the cell editor, so the click
    // reaches the listener that opens the details window instead.
    if (openWindowOn2Click)
    {
      // Avoid editing cells as it was used more for displaying details
      this.getModel().setEditableCells(false);
      // Installing a mouse listener in order to open a window when clicking twice on the table:
      installMouseListener();
    }
  }

  /**
   * Builds with minimum dimension and auto-resize
   */
  public XJTable()
  {
    // Delegates to the 300 by 50 viewport size with AUTO_RESIZE_ALL_COLUMNS and no double-click
    // window.
    this(300,50);
  }

  /**
   * Builds with auto-resize
   * @param dimx x dimension of result
   * @param dimy y dimension of result
   */
  public XJTable(final int dimx,final int dimy)
  {
    this(dimx, dimy, JTable.AUTO_RESIZE_ALL_COLUMNS);
  }

  /**
   * Build table
   * @param dimx x dimension of result
   * @param dimy y dimension of result
   * @param autoResizeMode To indicate how columns should be managed in the table
   */
  public XJTable(final int dimx,final int dimy, final int autoResizeMode)
  {
    this(dimx, dimy, autoResizeMode, false);
  }

  /**
   * Receive events on list selection
   * @param listener object that will receive the events, e.g., the class implementing the view
   */
  public void addSelectionListener(final UIWindow listener)
  {
    ListSelectionModel listSelectionModel = this.getSelectionModel();
    listSelectionModel.addListSelectionListener(listener);
    // The model is fetched and set back unchanged; the listener is attached to the table's
    // existing selection model.
    this.setSelectionModel(listSelectionModel);
  }

  /**
   * Load data in the table if necessary
   * @param rs Data in giis.portable.xml.tiny.XNode format
   */
  public synchronized void loadResultSet(final XNode rs)
  {
    XJTableModel tablemodel = this.getModel();
    tablemodel.loadResultSet(rs);

    // Set the resize
    if(autoFitColumns) selfAdjustColumns();
  }

  /**
   * Stores -1 for row or column when nothing is selected, which selectLastPosition treats as
   * having no position.
   */
  private synchronized void rememberLastPosition()
  {
    lastSelectedRow = this.getSelectedRow();
    lastSelectedColumn = this.getSelectedColumn();
  }

  /**
   * Select the closest possible cell from the last position
   * @param moveBeginIfNoPosition move to the first cell (top left) if the last position is invalid
   * @param moveEndIfNoPosition move to the last cell (bottom) if the last position is invalid
   */
  public synchronized void selectLastPosition(boolean moveBeginIfNoPosition,
                                              boolean moveEndIfNoPosition)
  {
    if(this.getRowCount() > 0)
    {
      // A remembered position only counts when both row and column are valid; otherwise the
      // begin/end fallbacks apply.
      if(lastSelectedRow >= 0 && lastSelectedColumn >= 0)
      {
        int targetSelectedRow = -1;
        int targetSelectedColumn = -1;

        // Careful with the table size
        if(lastSelectedRow >= 0 && lastSelectedRow < this.getRowCount())
          targetSelectedRow = lastSelectedRow;
        if(lastSelectedColumn >= 0 && lastSelectedColumn < this.getColumnCount())
          targetSelectedColumn = lastSelectedColumn;

        // If the data shrank below the remembered row or column, nothing is selected and the
        // begin/end fallbacks are not tried either.
        if(targetSelectedRow >= 0 && targetSelectedColumn >= 0)
        {
          setRowSelectionInterval(targetSelectedRow, targetSelectedRow);
          setColumnSelectionInterval(targetSelectedColumn, targetSelectedColumn);
          this.scrollToVisible(this, targetSelectedRow, targetSelectedColumn);
        }
      }
      else
      // Try to move to first position (if activated)
      if(moveBeginIfNoPosition)
      {
        // Only the row is selected here; the column selection is left as it was.
        setRowSelectionInterval(0, 0);
        this.scrollToVisible(this, 0, 0);
      }
      // Try to move to latest position (if activated)
      else if(moveEndIfNoPosition)
      {
        // For example, with 12 rows this selects and scrolls to row 11, column 0.
        setRowSelectionInterval(getRowCount() - 1, getRowCount() - 1);
        this.scrollToVisible(this, getRowCount() - 1, 0);
      }
    }
  }

  /**
   * Place the view on the selected position
   * @param table table itself
   * @param rowIndex index of row
   * @param vColIndex index of column
   */
  public void scrollToVisible(JTable table, int rowIndex, int vColIndex)
  {
    // Without a viewport parent, for instance before the table is put into a scroll pane, there is
    // nothing to scroll.
    if (! (table.getParent() instanceof JViewport))
    {
      return;
    }
    JViewport viewport = (JViewport) table.getParent();

    // This rectangle is relative to the table where the
    // northwest corner of cell (0,0) is always (0,0).
    Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);

    // The location of the viewport relative to the table
    Point pt = viewport.getViewPosition();

    // Translate the cell location so that it is relative
    // to the view, assuming the northwest corner of the
    // view is (0,0)
    rect.setLocation(rect.x-pt.x, rect.y-pt.y);

    // Scroll the area into view
    viewport.scrollRectToVisible(rect);
  }

  /**
   * Set info about if the columns will resize automatically
   * @param autoFit Whether to do so or not
   */
  public synchronized void setAutoFitColumns(final boolean autoFit)
  {
    this.autoFitColumns = autoFit;
  }

  /**
   * Ignore a very concrete column.
   * Usually it is because the column data is already shown in another column.
   * @param col the column to be ignored.
   */
  public void ignoreColumn(final String col)
  {
    getModel().ignoreColumn(col);
  }

  /**
   * Do not ignore a very concrete column.
   * Usually it is because the column data will be shown at the last column.
   * @param col the column to not be ignored.
   */
  public void noignoreColumn(final String col)
  {
    getModel().noignoreColumn(col);
  }

  /**
   * Adjust sizes of columns
   */
  public void selfAdjustColumns()
  {
    try
    {
      // After fitting, switching to SUBSEQUENT_COLUMNS keeps the user's later column drags from
      // squeezing every column back to equal shares.
      AutofitTableColumns.autoResizeTable(this,true);
      this.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    }
    catch(RuntimeException e)
    {
      // A sizing failure is only logged, so the data load that called this still completes.
      log.warn("AutofitTableColumns: Error adjusting column sizes",e);
    }
  }

  /**
   * Clean results and load data in the table while preserving last selected position
   */
  public synchronized void clearResultSet()
  {
    // Saving the selected position to appear the same after reloading the data
    rememberLastPosition();

    // The position must be remembered before clearing, because clearing leaves the table with no
    // rows and no selection.
    XJTableModel tablemodel = this.getModel();
    // The actual cleaning process:
    tablemodel.clearResultSet();
  }

  /**
   * Get the table model
   * @return The table model, to modify its properties
   */
  @Override
  public XJTableModel getModel()
  {
    return (XJTableModel)super.getModel();
  }

  /**
   * Get the value of table as an integer
   * @param fila Row number, zero based
   * @param colName Column name
   * @return Integer value, or NumberFormatException in case it could not be parsed
   */
  public int getIntAt(final int fila, final String colName)
  {
    // A cell that is not a plain integer, such as empty text or a value over 2147483647, throws
    // NumberFormatException.
    return Integer.parseInt(this.getValueAt(fila, colName).toString());
  }

  /**
   * Get the value of table as an string
   * @param fila Row number, zero based
   * @param colName Column name
   * @return String containing data as in the XJTable
   */
  public String getStringAt(final int fila, final String colName)
  {
    return this.getValueAt(fila,colName).toString();
  }

  /**
   * @param colName Column name
   * @return Get column number (the first is number zero) for a given column name
   */
  public int getColumnIndex(final String colName)
  {
    for (int i=0; i<this.getColumnCount(); i++)
    {
      // Matching ignores case, and the first column with that name wins; -1 means no column has
      // it.
      if(this.getColumnName(i).equalsIgnoreCase(colName))
      {
        return i;
      }
    }

    return -1; // Not found
  }

  /**
   * Get the value at the given position. This method is very convenient
   * to isolate actual table implementation and able to search by column name
   * and evaluate object type.
   * @param row row of the table
   * @param colstr column of the table
   * @return the value at the given position as an Object
   */
  public Object getValueAt(final int row,final String colstr)
  {
    int i = getColumnIndex(colstr);
    if(i>=0)
    {
      return getValueAt(row, i);
    }
    else
    {
      // An unknown name throws rather than returning null, so callers never get a value from a
      // wrong column.
      throw new In2testException("XJTable.getValueAt(int,String)",
          "Can't find column name "+colstr);
    }
  }

  /**
   * Select the whole row (all its cells)
   * @param desde Starting position in the view
   * @param hasta Ending position in the view
   */
  public void selectRow(int desde, int hasta)
  {
    setRowSelectionInterval(desde, hasta);
  }

  /**
   * Select the whole row (all its cells)
   * @param fila Position in the view
   */
  public void selectRow(int fila)
  {
    selectRow(fila,fila);
  }

  /**
   * Selección de una celda (explícita, en su intersección)
   * @param fila Position in the view
   * @param columna Position in the view
   */
  public void selectCell(int fila, int columna)
  {
    changeSelection(fila, columna, false, false);
  }

  /**
   * Get a listener on the header in order to be able to sort the columns in
   * the JTable:
   */
  public void installHeaderListener()
  {
    JTableHeader header = this.getTableHeader();
    // ColumnListener is an inner class of the model, so it sorts the data of this table's model.
    header.addMouseListener(this.getModel().new ColumnListener(this));
  }

  /**
   * Install a mouse listener in order to open a window when clicking twice
   * on any cell:
   */
  public void installMouseListener()
  {
    this.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        // Only an exact double click opens the window; triple clicks report a count of 3 and are
        // ignored.
        if (e.getClickCount() == 2)
        {
          launchEditorWithDetails();
        }
      }
    });
  }

  /**
   * This window shows more details when clicking on a cell in the table.
   * Specially useful when the contents are too long to be seen in the table.
   * Shown as a window because it can be closed with ESC.
   */
  private void launchEditorWithDetails()
  {
    try
    {
      // The cast assumes the cell holds a String; a non-string cell or no selection ends up in the
      // catch below.
      String tableText = (String)this.getValueAt(this.getSelectedRow(),
                                        this.getSelectedColumn());

      // Show an editor window for increasing the space and see with perfect details:
      new UIEditWindow(30,80,"Content of selected cell",tableText);
    }
    catch(Exception e)
    {// Avoid a stack trace if the user clicks on the table without selecting any row.
      // Logged at trace level only, since clicking with no selected row is an ordinary user
      // action.
      log.trace("XJTable.launchEditorWithDetails: Can't open dialog, please check " +
          "whether there is any selected cell in the Rules/Mutants table",e);
    }
  }
}
