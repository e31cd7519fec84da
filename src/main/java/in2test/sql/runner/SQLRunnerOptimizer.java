package in2test.sql.runner;

import giis.tdrules.store.ids.Quotation;
import giis.tdrules.store.stypes.StoreType;

/**
 * Rewrites a query before it runs: adds a row limit for the given dbms, or drops an outer GROUP
 * BY.
 */
public class SQLRunnerOptimizer {
	/**
	 * Adds to the sql the clause or condition that limits the number of rows returned,
	 * depending on what the StoreType of the dbms defines: a clause in the select list,
	 * a condition over a flat subquery or a limit clause at the end.
	 *
	 * @param dbms
	 * @param sql
	 * @param maxRows
	 * @return the sql with the max rows limitation
	 */
	public String getSqlWithMaxRows(StoreType dbms, String sql, long maxRows) {
		// Trimming lets the "SELECT" prefix checks start at position 0 and puts an appended limit
		// clause right after the last token.
		sql=sql.trim();
		//la select se convierte a SELECT <select>, de modo que se puede limitar el acceso a datos desde la propia select list
		if (!dbms.getMaxRowSelectClause(maxRows).equals("")) { //si se ha definido selectClause se pone su valor (e.g. SQL Server TOP(MaxRows)) en el select
			// DISTINCT is checked first so the clause goes after it, e.g. "SELECT DISTINCT a"
			// becomes "SELECT DISTINCT <clause> a". The length guard avoids substring failing on
			// short text.
			if (sql.length()>=15 && sql.substring(0, 15).equalsIgnoreCase("SELECT DISTINCT"))
				sql = "SELECT DISTINCT " + dbms.getMaxRowSelectClause(maxRows) + sql.substring(15,sql.length());
			else if (sql.substring(0, 6).equalsIgnoreCase("SELECT"))
				sql = "SELECT " + dbms.getMaxRowSelectClause(maxRows) + sql.substring(6,sql.length());
		} else if (!dbms.getMaxRowCondition(maxRows).equals("")) { //si se define una condicion, se hace el select "top-level" con un subquery plano
			//si hay duplicados en el select list no se puede usar como subquery, de modo que no se limita
			if (! hasDuplicatesInSelectList(sql))
				sql = "SELECT * FROM (" + sql + ") WHERE " + dbms.getMaxRowCondition(maxRows);
		} else if (!dbms.getMaxRowsLimitClause(maxRows).equals("")) { //cuando se define se añade una clausula limit al final
				// Reached only when neither a select clause nor a condition is defined for the
				// dbms.
				sql = sql + " " +dbms.getMaxRowsLimitClause(maxRows);
		}
		return sql;
	}

	/**
	 * Determines if two items of the select list would produce the same column name
	 * (also true if no FROM is found)
	 */
	private boolean hasDuplicatesInSelectList(String sql) {
		// The first FROM anywhere, in any case, marks the end of the select list.
		int posFrom=sql.toUpperCase().indexOf("FROM");
		if (posFrom<0) return true; //no deberíamos estar aquí, pero por si acaso
		// The text before FROM is split into items at commas, with '"' passed as both quote
		// delimiters.
		String[] selectList=Quotation.splitQuoted(sql.substring(0,posFrom), '"', '"', ',');
		for (int i=0;i<selectList.length;i++) { //hay que quedarse con la parte del item que se comporta como nombre de columna (tras el ultimo blanco o punto)
			String item=selectList[i].trim();
			int posBlank=-1;
			// The last blank or dot wins, e.g. "t.a AS x" gives "x", "t.a" gives "a", "b" stays
			// "b".
			for (int j=item.length()-1;j>=0;j--)
				if (posBlank==-1 && (item.charAt(j)==' ' || item.charAt(j)=='.'))
					posBlank=j;
			selectList[i]=item.substring(posBlank+1,item.length());
		}
		// Case-insensitive pairwise comparison, so "A" and "a" count as duplicates.
		for (int i=0;i<selectList.length;i++)
			for (int j=i+1;j<selectList.length;j++)
				if (selectList[i].equalsIgnoreCase(selectList[j])) return true;
		return false;
	}

	/**
	 * Removes the GROUP BY clause (and replaces the select list by *) when the query has no
	 * HAVING, ORDER BY or UNION and the GROUP BY is in the outer query.
	 * @param sql
	 * @return
	 */
	public String removeGroupByIfNoHaving(String sql) {
		// Keywords are found as plain substrings of an upper-cased copy, so they also match inside
		// names or literals.
		String sqlUpper=sql.toUpperCase();
		if (sqlUpper.indexOf("HAVING")<0 && sqlUpper.indexOf("ORDER BY")<0 && sqlUpper.indexOf("UNION")<0 && sqlUpper.indexOf("SELECT")>=0 && sqlUpper.indexOf("FROM")>=0)
			if (sqlUpper.indexOf("GROUP BY")>=0) {
				int posGroup=sqlUpper.indexOf("GROUP BY");
				int level=0;
				int quoteCount=0;
				// Counting from GROUP BY to the end: a nonzero paren level means GROUP BY sits
				// inside a subquery, and an odd quote count means it is inside a literal.
				for (int i=posGroup;i<sql.length();i++) {
					if (sql.charAt(i)=='(') level++;
					else if (sql.charAt(i)==')') level--;
					if (sql.charAt(i)=="'".charAt(0)) quoteCount++;
				}
				if (level==0 && quoteCount%2==0) { //el group by tiene que estar en el cuerpo exterior de la query y no en una subquery
					// Everything from GROUP BY onwards is dropped, then the select list is
					// replaced, e.g. "SELECT a, COUNT(*) FROM t WHERE x=1 GROUP BY a" becomes
					// "SELECT * FROM t WHERE x=1".
					sql=sql.substring(0,posGroup);
					int posFrom=sql.toUpperCase().indexOf("FROM");
					sql="SELECT * "+sql.substring(posFrom,sql.length());
					return sql.trim();
				}
				else return sql;
			}
		return sql;
	}
}
