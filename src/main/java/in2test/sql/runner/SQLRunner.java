package in2test.sql.runner;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.io.Keyword;
import giis.tdrules.query.io.QueryParser;
import giis.tdrules.query.xml.XHIterator;
import giis.tdrules.query.xml.XIterator;
import giis.tdrules.store.stypes.StoreType;

import in2test.util.sql.Data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runner that executes the test rules (mutants and pure entailed queries)
 * against a database and determines whether each rule is dead.
 */
public class SQLRunner extends SQLRunnerBase {
	private static final Logger log = LoggerFactory.getLogger(SQLRunnerBase.class);
	// if set, some mutant subtypes are first compared by row counts (using UNION ALL for union queries)
	// before performing the full comparison of outputs
	private boolean optimizeUnionMutantComparison = false;
	// if set, SQL statements are limited to N rows according to the DBMS:
	// N = 1 for pure entailed queries and N = expected size + 1 for mutants
	private boolean optimizeOutputRowLimit = false;
	
	private StoreType dbms = null;
	private RuleComparer comparer;

	/**
	 * Initialize runner from a runner xml node
	 * 
	 * @param xn
	 *            XML-TDRules Runner node with the information to use in this
	 *            runner
	 */
	public SQLRunner(XNode xn) {
		super(xn);
	}

	/**
	 * Initialize runner from the given string
	 * 
	 * @param fileRunnerName
	 *            Runner to use in this runner
	 */
	public SQLRunner(String fileRunnerName) {
		super(fileRunnerName);
	}

	/**
	 * Prepares the comparison of the rules; for mutants the output of the
	 * original query is stored as the expected output.
	 */
	protected void runBegin(Data db, String sql, DataParameters param) throws SQLException {
		setRecoveryQuery(sql, param);
		dbms = StoreType.get(db.getDbmsVendor());
		comparer = new RuleComparerWithOrder(db);
		// Mutants need the original query's output stored as the expected
		// result. Full predicate rules are pure entailed queries, which need nothing stored.
		if(rType == RuleType.MUTATION) {
			// TODO Control mutants for more than one parameter
			if(param!=null && param.size()>1) {
				throw new RunnerException("Running mutants with multiple parameter sets is not allowed yet");
			}
			comparer.setExpected(db, sql, param);
		}
	}
	
	/**
	 * Executes a test rule
	 * 
	 * @param db
	 *            Data access methods to allow access to the data used in the
	 *            query
	 * @param sql
	 *            SQL query to use in the test rule (read query)
	 * @param sqlRule
	 *            SQL query to be tested
	 * @param param
	 *            DataParameters values to use with prepared statements.
	 * @param attrs
	 *            RuleAttributes with XML information from the rule in use
	 * @param parsedSql
	 * 			  Parsed original SQL query
	 * @param timeout Query execution timeout
	 * @return true if the rule is dead
	 * @throws SQLException
	 */
	protected boolean runBody(Data db, String sql, String sqlRule, DataParameters param, RuleAttributes attrs, 
			   String parsedSql, XNode xNode, RuleResult thisResult, int timeout)
			throws SQLException {
		boolean ruleDead;
		if(optimizeOutputRowLimit) {
			SQLRunnerOptimizer optimizer = new SQLRunnerOptimizer();
			long maxRows;
			if(rType == RuleType.MUTATION) {
				// One row more than the expected output is enough to detect differences in size
				maxRows = comparer.rowSize()+1;
			} else {
				// Output just the first row
				maxRows = 1;
				// Simplify GROUP BY queries if no HAVING clause is present since only 1 row is fetched
				sqlRule = optimizer.removeGroupByIfNoHaving(sqlRule);
			}
			sqlRule = optimizer.getSqlWithMaxRows(dbms, sqlRule, maxRows);
		}
		if(rType == RuleType.MUTATION) {
			// Compare with entailed result
			if(optimizeUnionMutantComparison) {	
				ruleDead = !comparer.equalOutputsOpt(db, sqlRule, param, xNode, sql, parsedSql, timeout);
			} else {
				ruleDead = !comparer.equalOutputs(db, sqlRule, param, timeout);
			}
		} else if(rType == RuleType.FULLPREDICATE){
			// No comparison needed since is a pure entailment; only checks for CLEAN or DEAD rules
			ruleDead = !comparer.emptyOutput(db, sqlRule, param, timeout);
		} else {
			throw new RunnerException("Unknown rule type: " + rType);
		}
		return ruleDead;
	}

	/**
	 * Free resources allocated by the runner
	 */
	protected void runEnd() {
		if (comparer != null)
			comparer.close();
	}
	
	public void setOptimizeUnionMutantComparison(boolean optimize) {
		optimizeUnionMutantComparison = optimize;
	}
	
	public void setOptimizeOutputRowLimit(boolean optimize) {
		optimizeOutputRowLimit = optimize;
		// Disables the union mutant comparison optimization
		optimizeUnionMutantComparison = false;
	}
	
	/**
	 * Provide comparison of two runs, storing gain and loss in the rules and
	 * summary of this runner
	 * 
	 * @param other
	 *            Runner results to compare with this results
	 * @return String with comparison of runs
	 */
	public String compareTo(SQLRunner other) {
		XNode thisSummary = getSummarySection();
		int thisCount = getRuleCount();
		int otherCount = other.getRuleCount();
		// Rules are paired by position, so both runners must hold the same number of rules.
		if(thisCount != otherCount) {
			throw new RunnerException("SQLRunner.compareTo: Runners have different number of rules");
		}
		
		// With no rules, gain and loss are still written as 0, so getGain and getLoss can parse
		// them after this call.
		if(thisCount == 0 || otherCount == 0) {
			thisSummary.setAttribute("gain", "0");
			thisSummary.setAttribute("loss", "0");
			return "";
		}
		// Empty sections to fill
		int allGain = 0;
		int allLoss = 0;
		StringBuilder allGainRules = new StringBuilder();
		StringBuilder allLossRules = new StringBuilder();
		StringBuilder allBeforeError = new StringBuilder();
		StringBuilder allAfterError = new StringBuilder();
		int iR = 0;
		XIterator xAfter = new XIterator(getRulesRoot());
		XIterator xBefore = new XIterator(other.getRulesRoot());
		while(xAfter.hasNext()) {
			iR++;
			// This advances the second iterator in step with the first; its return value is not
			// needed because the counts are known to be equal.
			xBefore.hasNext();
			RuleResult rBefore = other.newRuleResult(xBefore.getNode());
			RuleResult rAfter = newRuleResult(xAfter.getNode());
			int gain = 0, loss = 0;
			// Gain counts rules whose dead count rose relative to the other run, and loss counts
			// those whose dead count fell. For example, dead counts of 2 before and 5 after give a
			// gain of 3 and a loss of 0.
			if (rAfter.dead > rBefore.dead) gain = rAfter.dead - rBefore.dead;
			if (rAfter.dead < rBefore.dead) loss = rBefore.dead - rAfter.dead;
			// Update all results
			allGain += gain;
			allLoss += loss;
			// Rules are listed by their 1-based position, each followed by a space.
			if(gain > 0) allGainRules.append(String.valueOf(iR) + " ");
			if(loss > 0) allLossRules.append(String.valueOf(iR) + " ");
			if(rBefore.errorCount > 0) allBeforeError.append(String.valueOf(iR) + " ");
			if(rAfter.errorCount > 0) allAfterError.append(String.valueOf(iR) + " ");
			// Update rule comparison
			XNode thisRule = xAfter.getNode();
			thisRule.setAttribute("gain", String.valueOf(gain));
			thisRule.setAttribute("loss", String.valueOf(loss));
		} // While end for all rules
		thisSummary.setAttribute("gain", String.valueOf(allGain));
		thisSummary.setAttribute("loss", String.valueOf(allLoss));
		StringBuilder notes = new StringBuilder();
		// The notes list losses, gains, errors in the other run (be) and errors in this run (ae).
		// Sections with no rules are left out, so the result is empty when nothing changed.
		if(allLossRules.length()!=0) notes.append("L: ").append(allLossRules);
		if(allGainRules.length()!=0) notes.append("G: ").append(allGainRules);
		if(allBeforeError.length()!=0) notes.append("be: ").append(allBeforeError);
		if(allAfterError.length()!=0) notes.append("ae: ").append(allAfterError);
		thisSummary.setAttribute("fnotes", notes.toString());
		return notes.toString();
	}

	/**
	 * Gain results for the runner from last call to compareTo
	 * 
	 * @return Return Gain results for the runner from last call to
	 *         compareTo
	 */
	public int getGain() {
		// This throws if compareTo has not set the attribute yet.
		return Integer
				.parseInt(getSummarySection().getAttribute("gain"));
	}

	/**
	 * Loss results for the runner from last call to compareTo
	 * 
	 * @return Return Loss results for the runner from last call to
	 *         compareTo
	 */
	public int getLoss() {
		return Integer
				.parseInt(getSummarySection().getAttribute("loss"));
	}
	
	// Classes and utilities for rules comparison
	private class RuleComparer {
		private int columnCount = 0;
		private List<String[]> rows = null;

		public synchronized String[] row(int i) {
			return rows.get(i);
		}

		public int rowSize() {
			return rows != null ? rows.size() : 0;
		}

		public void close() {
			if (rows != null) {
				rows.clear();
				rows = null;
			}
			columnCount = 0;
		}

		public void setExpected(Data db, String sql, DataParameters param) throws SQLException {
			ResultSet rs = runnerOpenQuery(db, sql, param, -1, -1, -1);
			columnCount = db.getColumnCount(rs);
			rows = new ArrayList<>();
			while (rs.next()) {
				String[] row = new String[columnCount];
				for (int i = 0; i < columnCount; i++) {
					String col = rs.getString(i + 1);
					// SQL NULL is stored as the text "NULL", so a null column equals another null
					// column in equalOutputs. A column whose actual value is the string "NULL"
					// also compares equal to a null.
					row[i] = (col == null ? "NULL" : col);
				}
				rows.add(row);
			}
			runnerCloseQuery(db, rs);
		}
		
		public boolean equalOutputsOpt(Data db, String sql, DataParameters param, 
				XNode xNode, String sqlOriginal, String parsedSqlOriginal, int timeout) throws SQLException {
			boolean equal = true;
			boolean optimize = false;
			XNode xn = xNode.getChild("subtype");
			if(xn != null) {
				String subtype = xn.innerText();
				// Only these mutant subtypes take the count-based shortcuts; every other subtype
				// goes straight to the full comparison.
				if(subtype.equals("JOIN") || subtype.equals("RORJ") ||
				   subtype.equals("LCRJ") || subtype.equals("IRCCJ")) {
					optimize = true;
					log.trace("Optimized comparison for large mutants. Mutant subtype: " + subtype);
				}
				else log.trace("Mutant subtype: " + subtype);
			}
			if(optimize && !parsedSqlOriginal.equals("") && sql.contains("UNION")) {
				// Modify MUTANT query to appends ALL				
				String compressedSql = this.compress(sql);
				if(compressedSql.contains("UNION SELECT")) {
					log.trace("Query contains UNION");
					// For UNION queries only
					String unionAllSql = compressedSql.replace("UNION SELECT", "UNION ALL SELECT");
					unionAllSql = "SELECT count(*) from (" + unionAllSql + ")";
					ResultSet rs = runnerOpenQuery(db, unionAllSql, param, 0, 0, 0);
					rs.next();
					int rowCount = Integer.parseInt(rs.getString(1));
					runnerCloseQuery(db, rs);
					// Append ALL on ORIGINAL query
					String compressedSqlOriginal = this.compress(parsedSqlOriginal);
					String unionAllSqlOriginal = compressedSqlOriginal.replace("UNION SELECT", "UNION ALL SELECT");
					unionAllSqlOriginal = "SELECT count(*) from (" + unionAllSqlOriginal + ")";
					ResultSet rsOriginal = runnerOpenQuery(db, unionAllSqlOriginal, param, 0, 0, 0);
					rsOriginal.next();
					int rowCountOriginal = Integer.parseInt(rsOriginal.getString(1));
					runnerCloseQuery(db, rsOriginal);
					// Compares mutated UNION ALL row count vs original UNION ALL row count
					log.trace("Original UNION ALL query has " + rowCountOriginal + " records");
					log.trace("Mutated  UNION ALL query has " + rowCount + " records");
					// The check only decides "different" when the mutant's UNION ALL count exceeds
					// the original's. Any other outcome leaves equal set to true, and the full
					// comparison below decides.
					if(rowCount > rowCountOriginal) {
						log.trace("mutated UNION ALL query detects differences");
						equal = false;
					}
				}
			} else {
				if(optimize) {
					String sqlCountMutated = "SELECT count(*) FROM (" + sql + ")";
					ResultSet rsCount = runnerOpenQuery(db, sqlCountMutated, param, 0, 0, 0);
					rsCount.next();
					int rowCount = Integer.parseInt(rsCount.getString(1));
					runnerCloseQuery(db, rsCount);
					// A different row count already proves the outputs differ, so the full
					// row-by-row comparison is skipped. Equal counts still fall through to
					// equalOutputs.
					if(rowCount != rowSize()) {
						log.trace("Detected differences: mutated query has " + rowCount + " rows, original query has " + rowSize() + " rows.");
						equal = false;
					}
				}
			}
		   	// Perform the full equality check unless the optimized checks already detected differences
			if(equal) return equalOutputs(db, sql, param, timeout);
			
			return equal;
		}
		
		private String compress(String s) {
			s = s.trim();
			// Tabs and line breaks become spaces so that the text replacements of "UNION SELECT"
			// can match across any whitespace.
			s = s.replace("\t", " ").replace("\n", " ").replace("\r", " ");
			int n = s.length();
			// Each pass halves runs of spaces, so the loop repeats until the length stops
			// changing. At that point no double spaces remain. For example, five spaces become
			// three, then two, then one.
			do {
				n = s.length();
				s = s.replace("  ", " ");
			} while(n!=s.length());
			// Remove additional spaces
			s = s.trim();
			return s;
		}

		public boolean equalOutputs(Data db, String sql, DataParameters param, int timeout) throws SQLException {
				ResultSet rs = runnerOpenQuery(db, sql, param, rowSize()+1, timeout, 0);
				int rowCount = 0;
				// Rows are compared position by position, so both queries must return rows in the
				// same order; the ORDER BY suffix added by RuleComparerWithOrder provides that.
				// Row i of the result set is matched against stored row i-1 because rowCount is
				// incremented before use.
				while (rs.next()) { // First row is 0 but we start with 1
					rowCount++;
					// The rule output has more rows than the expected output, so it differs. The
					// query was opened with a limit of rowSize()+1, which is just enough to reach
					// this point. For example, 3 expected rows give a limit of 4, and the 4th row
					// ends the comparison.
					if (rowCount > rowSize()) { 
						runnerCloseQuery(db, rs);
						return false;
					}
					String[] expectedRow = row(rowCount - 1);
					for (int i = 0; i < columnCount; i++) {
						String valueOrNull = rs.getString(i + 1);
						valueOrNull = (valueOrNull == null ? "NULL" : valueOrNull);
						if (!expectedRow[i].equals(valueOrNull)) { 
							runnerCloseQuery(db, rs);
							return false;
						}
					}
				}
				runnerCloseQuery(db, rs);
				// The rule output has fewer rows than expected. Every row that was fetched
				// matched, but the missing ones still make the outputs differ.
				if (rowSize() != rowCount) return false;
			return true;
		}

		/**
		 * This method returns false if there are output rows, thus working as
		 * an assertion of bad behavior, not as an assertion of correctness.
		 */
		protected boolean emptyOutput(Data db, String sql, DataParameters param,
									  StoreType dbms, int timeout) throws SQLException {
			// The query itself is limited to one row when a DBMS is known, because only the
			// existence of a row matters.
			if (dbms != null)
				sql= dbms.getSqlLimitRows(sql, 1);
			ResultSet rs = runnerOpenQuery(db, sql, param, 1, timeout, 0);
			boolean hasRows = rs.next();
			runnerCloseQuery(db, rs);
			return !hasRows;
		}

		/**
		 * This method returns false if there are output rows, thus working as
		 * an assertion of bad behavior, not as an assertion of correctness.
		 */
		public boolean emptyOutput(Data db, String sql, DataParameters param, int timeout)
				throws SQLException {
			return emptyOutput(db, sql, param, null, timeout);
		}
	}
	
	private class RuleComparerWithOrder extends RuleComparer {
		String sqlOrder = "";
		public RuleComparerWithOrder(Data db) {
			super();
		}
		
		@Override
		public void setExpected(Data db, String sql, DataParameters param) throws SQLException {
			// Order clause to be appended to the expected and compared queries
			this.sqlOrder = getSQLOrderBy(StoreType.get(db.getDbmsVendor()), sql);
			sql = QueryParser.removeLeadingChars(sql);
			super.setExpected(db, sql + this.sqlOrder, param);
		}

		@Override
		public boolean equalOutputs(Data db, String sql, DataParameters param, int timeout) throws SQLException {
			return super.equalOutputs(db, sql + this.sqlOrder, param, timeout);
		}

		/**
		 * Returns an ORDER BY clause that includes all selected fields, to ensure
		 * the order is preserved
		 * 
		 * @param dbms
		 *            DBMS manager for the database where the query will be executed
		 * @param sql
		 *            Original SQL query
		 * @return ORDER BY clause, or empty if the query already has an order by
		 *         or the DBMS is SQL Server
		 */
		private String getSQLOrderBy(StoreType dbms, String sql) {
			QueryParser parser = new QueryParser(sql);
			XNode xQuery = parser.getXML();
			XHIterator xhi = new XHIterator(xQuery);
			XNode xSelect = null;
			while (xhi.hasNext()) {
				if (Keyword.key(xhi.getNode()).is(Keyword.KW_SELECT)) {
					xSelect = xhi.getNode();
					break;
				}
			}
			if (xSelect == null)
				throw new RunnerException("SQLRunner.getSQLOrderBy: Select node can't be null");
			XIterator xsi = new XIterator(xSelect);
			int numSelectFields = 0;
			while (xsi.hasNext()) {
				if (Keyword.key(xsi.getNode()).is("coma")) {
					numSelectFields++;
				}
			}
			// The number of select fields is one more than the number of commas at the select
			// level. For example, "a, b, c" has 2 commas and gives 3 fields, so the clause is "
			// ORDER BY 1 , 2 , 3".
			numSelectFields++;
			XIterator xoi = new XIterator(xQuery);
			boolean hasOrderBy = false;
			while (xoi.hasNext()) {
				if (Keyword.key(xoi.getNode()).is("orderby")) {
					hasOrderBy = true;
				}
			}
			StringBuilder order = new StringBuilder();
			// The ORDER BY is added by column position over all selected fields, so the order is
			// fully determined up to duplicate rows. It is not added when the query already has an
			// ORDER BY or the DBMS is SQL Server; in those cases the suffix is empty.
			if (!hasOrderBy && !dbms.isSQLServer()) {
				order.append(" ORDER BY ");
				for (int i = 0; i < numSelectFields; i++)
					order.append((i == 0 ? "" : " , ") + String.valueOf(i + 1));
			}
			return order.toString();
		}
	}

	@Override
	public void close() {
		super.close();
		// The comparer is released here as well as in runEnd, so clearing the reference avoids
		// closing it a second time.
		if(comparer != null) {
			comparer.close();
			comparer = null;
		}
	}
}
