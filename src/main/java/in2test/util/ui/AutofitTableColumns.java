package in2test.util.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Sizes the columns of a table to their content
 */
public class AutofitTableColumns {
	private static final int MARGIN=6;

	/**
	 * Sets the preferred width of each column to the widest of its cells (and of its header)
	 * @param table table to resize
	 * @param includeHeader true to take the header into account
	 * @return the total preferred width of the columns
	 */
	public static int autoResizeTable(JTable table, boolean includeHeader) {
		int total=0;
		// Every cell of every row is rendered to measure it, so the cost grows with rows times
		// columns.
		for (int col=0; col<table.getColumnCount(); col++) {
			TableColumn column=table.getColumnModel().getColumn(col);
			int width=0;
			if (includeHeader && table.getTableHeader()!=null) {
				TableCellRenderer renderer=column.getHeaderRenderer();
				if (renderer==null)
					renderer=table.getTableHeader().getDefaultRenderer();
				// Row -1 asks the renderer for the header cell.
				Component comp=renderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, col);
				width=comp.getPreferredSize().width;
			}
			for (int row=0; row<table.getRowCount(); row++) {
				// prepareRenderer gives the component as drawn in that cell, so the measure
				// includes the cell's value and formatting.
				Component comp=table.prepareRenderer(table.getCellRenderer(row, col), row, col);
				width=Math.max(width, comp.getPreferredSize().width);
			}
			// Example: a widest cell of 120 pixels gives a preferred width of 126.
			width+=MARGIN;
			column.setPreferredWidth(width);
			total+=width;
		}
		return total;
	}
}
