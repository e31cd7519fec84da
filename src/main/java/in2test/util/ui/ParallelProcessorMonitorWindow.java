package in2test.util.ui;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Window that shows the state of the threads of a parallel processor: a table with a row per
 * thread (thread, process, state), highlighted while the thread is active.
 * It must not be created in a headless JVM (it is a JFrame).
 */
public class ParallelProcessorMonitorWindow extends JFrame {
	private static final long serialVersionUID = -3617325186591842385L;
	private static final Color ACTIVE_COLOR=new Color(255, 240, 150);

	private final StatusModel model=new StatusModel();

	/**
	 * Rows of the table, one per thread; touched only in the Swing event thread
	 */
	private static class StatusModel extends AbstractTableModel {
		private static final long serialVersionUID = 2218453707497153260L;
		private static final String[] COLUMNS=new String[] {"Thread", "Process", "State"};
		/**
		 * rows and active are parallel lists: index i of one always describes the same thread as
		 * index i of the other.
		 */
		private final List<String[]> rows=new ArrayList<>();
		private final List<Boolean> active=new ArrayList<>();

		@Override
		public int getRowCount() {
			return rows.size();
		}
		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}
		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}
		@Override
		public Object getValueAt(int row, int column) {
			return rows.get(row)[column];
		}
		void update(String thread, String processId, String flowState, boolean isActive) {
			for (int i=0; i<rows.size(); i++) {
				// Rows are keyed by thread name. The first status of a thread appends its row, and
				// later ones replace that row in place, so rows are never removed.
				if (rows.get(i)[0].equals(thread)) {
					rows.set(i, new String[] {thread, processId, flowState});
					active.set(i, isActive);
					// Tells the table that only this row changed, so only it is repainted.
					fireTableRowsUpdated(i, i);
					return;
				}
			}
			rows.add(new String[] {thread, processId, flowState});
			active.add(isActive);
			fireTableRowsInserted(rows.size()-1, rows.size()-1);
		}
	}

	/**
	 * Creates the window (not visible until setStarted(true))
	 */
	public ParallelProcessorMonitorWindow() {
		super("Parallel execution monitor");
		// Closing by the user only hides the window; it is disposed by setStarted(false).
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		JTable table=new JTable(model);
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 5466003718325640069L;
			@Override
			public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				Component c=super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
				// The renderer component is reused for every cell, so the background is set for
				// both cases, never left from the previous cell. Selected rows keep the selection
				// colour.
				if (!isSelected)
					c.setBackground(Boolean.TRUE.equals(model.active.get(row)) ? ACTIVE_COLOR : t.getBackground());
				return c;
			}
		});
		table.getColumnModel().getColumn(2).setPreferredWidth(250);
		getContentPane().add(new JScrollPane(table));
		setSize(600, 250);
	}

	/**
	 * Shows the window if start is true, otherwise hides it and releases its native resources
	 */
	public void setStarted(final boolean start) {
		// Swing components are changed on the event thread, so the change is queued. The method
		// returns before the window is shown or disposed.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (start)
					setVisible(true);
				else
					dispose();
			}
		});
	}

	/**
	 * Releases the window
	 */
	public void close() {
		setStarted(false);
	}

	/**
	 * Shows the state of a thread (called from any thread): its row is added or updated
	 * @param thread name of the thread
	 * @param processId process the thread works for
	 * @param flowState state to show
	 * @param active highlights the row
	 */
	public void showStatus(final String thread, final String processId, final String flowState, final boolean active) {
		// The model is only touched on the event thread. invokeLater runs the updates in the order
		// the calls were made, so the last status of a thread wins.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				model.update(thread, processId, flowState, active);
			}
		});
	}
}
