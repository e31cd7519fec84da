// Stand-in for the maker's DBMS catalog (giis.tdrules.store.stypes): row limits and known errors of each DBMS.
package giis.tdrules.store.stypes;

import java.util.Locale;

/**
 * SQL details that depend on the DBMS: H2, PostgreSQL, SQL Server, Oracle, MySQL/MariaDB, and a
 * generic one for any other product, which limits nothing.
 */
public class StoreType {
	private enum Kind {
		H2, POSTGRESQL, SQLSERVER, ORACLE, MYSQL, GENERIC
	}

	private static final String[] TIMEOUT_MESSAGES = { "timed out", "canceled", "cancelled", "canceling statement",
			"cancel of current operation", "execution was interrupted" };

	private final Kind kind;
	private final String name;

	private StoreType(Kind kind, String name) {
		this.kind = kind;
		this.name = name;
	}

	/**
	 * Returns the store type of a vendor name as given by the JDBC metadata (e.g. "H2",
	 * "PostgreSQL", "Microsoft SQL Server", "Oracle", "MySQL", "MariaDB"); unknown or null
	 * names give the generic one.
	 */
	public static StoreType get(String vendor) {
		String v = vendor == null ? "" : vendor.trim().toLowerCase(Locale.ROOT);
		if ("h2".equals(v))
			return new StoreType(Kind.H2, "H2");
		if (v.contains("postgres"))
			return new StoreType(Kind.POSTGRESQL, "PostgreSQL");
		if (v.contains("sql server"))
			return new StoreType(Kind.SQLSERVER, "SQL Server");
		if (v.contains("oracle"))
			return new StoreType(Kind.ORACLE, "Oracle");
		if (v.contains("mysql") || v.contains("mariadb"))
			return new StoreType(Kind.MYSQL, "MySQL");
		return new StoreType(Kind.GENERIC, "".equals(v) ? "generic" : vendor.trim());
	}

	/** Whether the DBMS is SQL Server */
	public boolean isSQLServer() {
		return kind == Kind.SQLSERVER;
	}

	/** Clause placed right after SELECT [DISTINCT] that limits the rows (SQL Server TOP), or "" */
	public String getMaxRowSelectClause(long maxRows) {
		return kind == Kind.SQLSERVER ? "TOP(" + maxRows + ")" : "";
	}

	/**
	 * Condition over a wrapping SELECT * FROM (sql) that limits the rows (Oracle and H2 ROWNUM),
	 * or ""; unlike a LIMIT clause it lets the runner append an ORDER BY to the limited SQL
	 */
	public String getMaxRowCondition(long maxRows) {
		return kind == Kind.ORACLE || kind == Kind.H2 ? "ROWNUM<=" + maxRows : "";
	}

	/** Clause appended at the end of the SQL that limits the rows (LIMIT), or "" */
	public String getMaxRowsLimitClause(long maxRows) {
		return kind == Kind.POSTGRESQL || kind == Kind.MYSQL ? "LIMIT " + maxRows : "";
	}

	/** Returns the SQL limited to the given number of rows; the generic DBMS leaves it as is */
	public String getSqlLimitRows(String sql, int maxRows) {
		String s = sql.trim();
		if (!"".equals(getMaxRowSelectClause(maxRows))) {
			int pos = s.regionMatches(true, 0, "SELECT DISTINCT", 0, 15) ? 15 : 6;
			return s.substring(0, pos) + " " + getMaxRowSelectClause(maxRows) + s.substring(pos);
		}
		if (!"".equals(getMaxRowCondition(maxRows)))
			return "SELECT * FROM (" + s + ") WHERE " + getMaxRowCondition(maxRows);
		if (!"".equals(getMaxRowsLimitClause(maxRows)))
			return s + " " + getMaxRowsLimitClause(maxRows);
		return sql;
	}

	/**
	 * Short name of a known error in a message: "timeout" for a cancelled or timed-out statement,
	 * "unknown" for any other message.
	 */
	public String getKnownError(String message) {
		String m = message == null ? "" : message.toLowerCase(Locale.ROOT);
		for (String known : TIMEOUT_MESSAGES)
			if (m.contains(known))
				return "timeout";
		return "unknown";
	}

	/** The DBMS name */
	@Override
	public String toString() {
		return name;
	}
}
