/*
 * Shows, in its own frame, the truth table of the conditions of an SQL query, computed with a
 * database connection. The constructor opens the frame, fills the SQL input and builds the table
 * at once. The button rebuilds it from the SQL text as currently edited. Each build takes a new
 * connection from the connection panel and closes its Data wrapper afterwards.
 */
package giis.sqlrules.app.sqlrules;

import giis.portable.xml.tiny.XNode;

import in2test.util.sql.Data;
import in2test.util.sql.DataConnection;
import in2test.util.ui.SQLToolsTemplate;
import in2test.util.ui.UIButton;
import in2test.util.ui.UIGroupSplit;
import in2test.util.ui.UIInput;
import in2test.util.ui.XJTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;

/**
 * Model of Conditions
 *
 */
public class SQLRulesTruthTable extends JPanel implements ActionListener {
	
	private static final long serialVersionUID = 962844007880913069L;
	
	// Frame
	protected JFrame mainFrame=null;
	
	// SQL tab
	public UIInput inSql = new UIInput("SQL of the rule", new JTextArea(10, 100), -1, "", 0, null);
	public XJTable inRulesTable=new XJTable(250,500);
	/**
	 * Splits the SQL input and the table panel within this panel, which also acts as the listener.
	 */
	public UIGroupSplit rulesSplit=new UIGroupSplit("",inSql, inRulesTable.panel,false,this);
	public UIButton btnTruthTable=new UIButton("Truth Table",this,this);

	private transient SQLToolsTemplate.ConnectionPanel cp;
	// ===============================

	public SQLRulesTruthTable(String sql, SQLToolsTemplate.ConnectionPanel cp) {
		JFrame.setDefaultLookAndFeelDecorated(true);
		mainFrame = new JFrame();
		// DISPOSE_ON_CLOSE closes only this frame and not the application.
		mainFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		setAlignmentX(LEFT_ALIGNMENT);

		// main container
		mainFrame.setTitle("Truth Table for query conditions");
		mainFrame.setContentPane(this);
		mainFrame.pack();
		mainFrame.setVisible(true);
		mainFrame.show();

		inSql.setText(sql);
		// cp must be set before generateTruthTable, which takes its connection from it.
		this.cp=cp;

		// populate tab and tables
		generateTruthTable();
	}

	/**
	 * ActionPerformed method, handles all button clicks.
	 */
	public void actionPerformed(ActionEvent e) {
		if (btnTruthTable.pushed(e)) {
			generateTruthTable();
		}
	}

	private void generateTruthTable() {
		// A connection is taken from the panel each time, and the Data wrapper is closed once the
		// table is built, or when building it fails.
		Connection conn = cp.getConnection();
		Data db=new Data("", new DataConnection(conn));
		String sql = this.inSql.getText();
		XNode table;
		try {
			SQLConditionsHierarchy hierarchy=new SQLConditionsHierarchy(sql,db);
			table=hierarchy.getConditionTruthTable();
		} finally {
			db.close();
		}
		// The table is loaded only when building it succeeded; an exception from the hierarchy
		// propagates after the Data is closed.
		this.inRulesTable.loadResultSet(table);
		// Keeps each column at its own width instead of shrinking all columns to fit the panel.
		this.inRulesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	}
}
