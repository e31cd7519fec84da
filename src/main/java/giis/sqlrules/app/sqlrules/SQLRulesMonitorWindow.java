package giis.sqlrules.app.sqlrules;

import in2test.sql.runner.ParallelProcessorMonitorInterface;
import in2test.util.ui.ParallelProcessorMonitorWindow;

/**
 * Simple UI window to display progress of paralell execution by using a table
 *
 */
public class SQLRulesMonitorWindow extends ParallelProcessorMonitorWindow implements ParallelProcessorMonitorInterface {
	/**
	 * Only a serial id; the table and monitoring behaviour all come from the parent window class.
	 */
	private static final long serialVersionUID = 7817927434072060301L;
}
