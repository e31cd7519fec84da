package giis.tdrules.query;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.io.Keyword;
import giis.tdrules.query.io.QueryWriter;
import giis.tdrules.query.xml.XHIterator;
import giis.tdrules.query.xml.XIterator;
import giis.tdrules.query.xml.XNodeList;
import giis.tdrules.query.xml.XUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a query by an XML tree/DOM constructed by the {@link giis.tdrules.query.io.QueryParser}
 * 
 * Allows iterating between its fields or obtain the SQL representation
 * 
 */
public class Query {

	private XNode xView = null;
	protected XNode xSelect = null;
	protected XNode xWhere = null;
	protected XNode xFrom = null;
	protected XNode xHaving = null;
	protected XNode xGroupBy = null;
	protected XNode xOrderBy = null;
	protected XNode xRoot = null;
	protected XNodeList xTableList = null;
	protected XNodeList xOnList = null;
	protected XNodeList joinsAll = null;
	protected XNodeList xjoinsAll = null;
	protected XNodeList unionQueries = null;
	protected String[] additionalTerminals;

	public Query(XNode xmNode, String[] additionalTerminals) {
		// A null list of extra terminal keywords becomes an empty array, so later
		// isTerminal(additionalTerminals) checks never receive null.
		this.additionalTerminals = additionalTerminals == null ? new String[0] : additionalTerminals;
		fillAttributes(xmNode, true);
	}

	/**
	 * Builds a new Query from a clone of the XML root, so edits to the copy leave this tree alone.
	 * The additionalTerminals array itself is shared with the copy.
	 */
	public Query cloneQuery() {
		return new Query(this.getXML().cloneNode(), additionalTerminals);
	}

	public XNode getView() {
		return xView;
	}

	public void setView(XNode xView) {
		this.xView = xView;
	}

	public XNode getSelect() {
		return xSelect;
	}

	public void setSelect(XNode xSelect) {
		this.xSelect = xSelect;
	}

	public XNode getWhere() {
		return xWhere;
	}

	public void setWhere(XNode xWhere) {
		this.xWhere = xWhere;
	}

	public XNode getFrom() {
		return xFrom;
	}

	public void setFrom(XNode xFrom) {
		this.xFrom = xFrom;
	}

	public XNode getHaving() {
		return xHaving;
	}

	public void setHaving(XNode xHaving) {
		this.xHaving = xHaving;
	}

	public XNode getGroupBy() {
		return xGroupBy;
	}

	public void setGroupBy(XNode xGroupBy) {
		this.xGroupBy = xGroupBy;
	}

	public XNode getOrderBy() {
		return xOrderBy;
	}

	public void setOrderBy(XNode xOrderBy) {
		this.xOrderBy = xOrderBy;
	}

	public XNode getRoot() {
		return xRoot;
	}

	public void setRoot(XNode xRoot) {
		this.xRoot = xRoot;
	}

	public XNodeList getJoinsAll() {
		return joinsAll;
	}

	public XNodeList getXJoinsAll() {
		return xjoinsAll;
	}

	public void setJoinsAll(XNodeList joinsAll) {
		this.joinsAll = joinsAll;
	}

	public void setXJoinsAll(XNodeList xjoinsAll) {
		this.xjoinsAll = xjoinsAll;
	}

	public XNodeList getUnionQueries() {
		return unionQueries;
	}

	public void setUnionQueries(XNodeList unionQueries) {
		this.unionQueries = unionQueries;
	}

	/** Returns the query in SQL string */
	@Override
	public String toString() {
		return getSQL();
	}

	public String getSQL() {
		return new QueryWriter().getSql(getXML());
	}

	public String getInnerSQL() {
		return new QueryWriter().getInnerSql(getXML());
	}

	/** Returns the SQL string formatted with indentations */
	public String getFormattedSQL() {
		return new QueryWriter(true).getSql(getXML());
	}

	/** Replaces the entire XML structure of this query with the given one */
	public void replaceRoot(XNode xmNode) {
		// The new tree is imported into the root's document before it is attached, and the old
		// root content is cleared before the new children are added.
		xmNode = xRoot.importNode(xmNode);
		xRoot.setInnerXml("");
		// Collect the children first, then append them to the root
		XIterator xi = new XIterator(xmNode);
		XNodeList xl = new XNodeList();
		while (xi.hasNext()) {
			xl.add(xi.getNode());
		}
		for (int i = 0; i < xl.size(); i++) {
			xRoot.appendChild(xl.get(i));
		}
		// The cached clause nodes point into the old content, so they are rebuilt from the new
		// children.
		fillAttributes(xRoot, true);
	}

	/* ------------------ Construction ------------------- */

	public void fillAttributes(XNode xmNode, boolean createLists) {
		// Resets every cached clause node before the scan, so a clause missing from the new tree
		// ends up null instead of keeping a stale node. With createLists false, the table, on and
		// join lists keep their old contents; removeClause relies on this. The union list is
		// always rebuilt.
		xRoot = xmNode;
		xView = null;
		xSelect = null;
		xWhere = null;
		xFrom = null;
		xHaving = null;
		xOrderBy = null;
		xGroupBy = null;
		if (createLists) {
			xTableList = new XNodeList();
			xOnList = new XNodeList();
			joinsAll = new XNodeList();
			xjoinsAll = new XNodeList();
		}
		unionQueries = new XNodeList();
		// First pass looks only at top-level children. It finds union blocks, a view header and a
		// trailing order by before deciding how to read the rest.
		XHIterator xhi = new XHIterator(xmNode);
		while (xhi.hasNext()) {
			XNode xn = xhi.getNode();
			Keyword xk = Keyword.key(xn);
			// Union blocks are collected whole; each block is read later as its own Query.
			if (xk.is("unionblock")) {	// Skip union (and outer parenthesis if any), handle it lately
				unionQueries.add(xn);
				xhi.skipChildren();
				continue;
			}
			if (xk.is("par")) {// skip parenthesis in non-union queries
				continue;
			}
			if (xk.is("createview")) {
				xView = xn;
				xhi.skipChildren();
				continue;
			}
			if (xk.is("orderby")) {
				xOrderBy = xn;
				// In a union, the order by applies to the whole result, so its fields are not read
				// as part of any block.
				xhi.skipChildren();// For union, avoid traversing order by fields
				continue;
			}
			xhi.skipChildren();// Only the top level nodes are inspected here
		}
		// Clause nodes are only cached for non-union queries. For a union, only the union list,
		// the view and the order by are set.
		if (!isUnion()) {
			// Remove simple parenthesis in not-union queries
			while (xmNode.childCount() == 1 && Keyword.key(xmNode.firstChild()).is("par")) {
				xmNode = xmNode.firstChild();
			}

			// Traverse all nodes in the xmNode query
			XIterator xi = new XIterator(xmNode);
			while (xi.hasNext()) {
				XNode xn = xi.getNode();
				Keyword xk = Keyword.key(xn);
				if (xk.isSelect()) {
					xSelect = xn;
					continue;
				}
				if (xk.is("createview")) {
					xView = xn;
					continue;
				}
				if (xk.is("where")) {
					xWhere = xn;
					continue;
				}
				if (xk.is("having")) {
					xHaving = xn;
					continue;
				}
				if (xk.is("orderby")) {
					xOrderBy = xn;
					continue;
				}
				if (xk.is("groupby")) {
					xGroupBy = xn;
					continue;
				}
				if (xk.is("from")) {
					xFrom = xn;
					// Traverse again all nodes inside 'from' to get out the tables and joins
					XHIterator xh = new XHIterator(xn);
					while (xh.hasNext()) {
						XNode xhn = xh.getNode();
						Keyword xhk = Keyword.key(xhn);
						// Plain text nodes in from are table names, including the tables on both
						// sides of a join.
						if (xhk.isText() && createLists) {
							xTableList.add(xhn);
							continue;
						}// Includes all tables of future joins
						if (xhk.isElement()) {
							// Derived tables count as one table entry. Their children are skipped
							// so inner tables are not added.
							if (xhk.isDerivedTable()) {
								if (createLists) {
									xTableList.add(xhn);
								}
								xh.skipChildren();
							}
							// On-conditions are stored, but their columns are not scanned as
							// tables.
							if (xhk.is(Keyword.KW_JOINON)) {
								if (createLists) {
									xOnList.add(xhn);
								}
								xh.skipChildren();
							}
							// Aliases are skipped so an alias name is never taken for a table.
							if (xhk.isAlias()) {
								xh.skipChildren();
							}// To avoid having tables in aliases
							// joinsAll holds only KW_JOIN nodes; xjoinsAll also holds KW_XJOIN
							// nodes.
							if (xhk.is(Keyword.KW_JOIN) && createLists) {
								joinsAll.add(xhn);
							}
							if (xhk.is(Keyword.KW_XJOIN) || xhk.is(Keyword.KW_JOIN)) {
								if (createLists) {
									xjoinsAll.add(xhn);
								}
							}
						}
					}
				}
			}

			// Remove elements if they are empty: for instance, "select x;" should not store an 'orderby' clause
			xWhere = removeClauseIfEmpty(xWhere);
			xHaving = removeClauseIfEmpty(xHaving);
			xOrderBy = removeClauseIfEmpty(xOrderBy);
		}
	}

	/* ---------------------- Query Types ------------------ */

	public boolean isUnion() {
		// True as soon as one top-level union block was seen; the list is rebuilt on every
		// fillAttributes.
		return unionQueries.size() > 0;
	}

	/** Returns true if the given reference node is a derived table */
	public static boolean isDerivedTable(XNode refNode) {
		return Keyword.key(refNode).isDerivedTable();
	}

	public boolean isDerivedTable() {
		return isDerivedTable(xRoot);
	}

	/** Returns true if this query corresponds to a subquery of another query */
	public boolean isSubquery() {
		return isSubquery(xRoot);
	}

	public static boolean isSubquery(XNode root) {
		// Deduce if subquery/par is a quantified predicate/subquery or an scalar/value source
		if (Keyword.key(root).is(Keyword.KW_SUBQUERY)) {
			// It is a subquery if it is not a derived table and does not have a value source inside (the former should be par but anyway we check it)
			return !isDerivedTable(root) && !root.firstChild().isText();
		}
		return false;
	}

	public boolean isExistsSubquery() {
		return Keyword.key(xRoot).is(Keyword.KW_EXISTS);
	}

	public boolean isNegatedSubquery() {
		return Keyword.key(xRoot).is("notin") || Keyword.key(xRoot).is("notexists");
	}

	/** If the query does not have any groupby but all fields are aggregate functions, we consider it is a scalar query returning a single row */
	public boolean isScalarSubquery() {
		// True only for a subquery node with no group by where every select field holds an
		// aggregate. An empty select list also counts, because hasGroups returns true when there
		// is nothing to check.
		return Keyword.key(xRoot).is(Keyword.KW_SUBQUERY) && xGroupBy == null && hasGroups();
	}

	/** Returns true if this query including all subselect statements have one or more subqueries */
	public boolean hasSubqueries() {
		XNodeList subq = getAllSubqueryReferences();
		return subq.size() != 0;
	}

	/**
	 * An explicit group by is enough. Otherwise every select field must contain an aggregate, and
	 * one plain column makes the result false.
	 */
	public boolean hasGroups() {
		if (xGroupBy != null) {
			return true;
		}
		XNodeList sFields = getSelectFields();
		for (int i = 0; i < sFields.size(); i++) {
			if (!hasAggregateFunctions(sFields.get(i))) {// If at least one select field does not have group, then the set of fields is not grouped
				// or scalar.
				return false;
			}
		}
		return true;
	}

	public static boolean hasAggregateFunctions(XNode xn) {
		return getAggregateFunction(xn) != null;
	}

	public static boolean hasAggregateDistinctFunctions(XNode xn) {
		return getAggregateFunction(xn, true) != null;
	}

	public static Keyword getAggregateFunction(XNode xn) {
		return getAggregateFunction(xn, false);
	}

	/**
	 * Returns the first aggregate function found in a field
	 * If searchOnlyDistinct is true, then only "AGGREGATE_DISTINCT" will be considered as an aggregate function
	 */
	public static Keyword getAggregateFunction(XNode xn, boolean searchOnlyDistinct) {
		// Search in all children for aggregate functions
		if (xn.isText()) {
			return null;
		}
		// The node itself is tested first, with the same distinct filter as its descendants
		if ((!searchOnlyDistinct && Keyword.key(xn).isAggregateFunction()) ||
				(searchOnlyDistinct && Keyword.key(xn).isAggregateDistinctFunction())) {
			return Keyword.key(xn);
		}
		// Searches all descendants depth first and returns the first match, so an aggregate nested
		// deeper in an earlier branch wins over a later one.
		XHIterator xhi = new XHIterator(xn);
		while (xhi.hasNext()) {
			if ((!searchOnlyDistinct && Keyword.key(xhi.getNode()).isAggregateFunction()) ||
					(searchOnlyDistinct && Keyword.key(xhi.getNode()).isAggregateDistinctFunction())) {
				return Keyword.key(xhi.getNode());
			}
		}
		return null;
	}

	/** Indicates if the field xn has an logical op (AND/OR/NOT) or any relational op if returnRelational is specified */
	public static boolean hasNaryExpression(XNode xn, boolean returnRelational) {
		if (xn.isText()) {
			return false;
		}
		Keyword key = Keyword.key(xn);
		// The node itself is checked before its descendants, so an expression whose top node is a
		// logical operator returns true at once.
		if (key.is(Keyword.KW_LOGICAL_OP)) {
			return true;
		}
		if (returnRelational && key.is(Keyword.KW_RELATIONAL_OP)) {
			return true;
		}
		XHIterator xhi = new XHIterator(xn);
		while (xhi.hasNext()) {
			key = Keyword.key(xhi.getNode());
			if (key.is(Keyword.KW_LOGICAL_OP)) {
				return true;
			}
			if (returnRelational && key.is(Keyword.KW_RELATIONAL_OP)) {
				return true;
			}
		}
		return false;
	}

	/** Returns true if the reference node has any relational operator among the children of its parent */
	public static boolean isInRelationalExpression(XNode xn) {
		// Scans the children of the parent, so the node itself and all its siblings are checked.
		XIterator xi = new XIterator(xn.parent());
		while (xi.hasNext()) {
			if (Keyword.key(xi.getNode()).is(Keyword.KW_RELATIONAL_OP)) {
				return true;
			}
		}
		return false;
	}

	/** Updates the XML getXML so the given create view query represents a equivalent select rather than a view */
	public void transformToEquivalentSelect() {
		if (xView != null) {
			// The first child of the view element is the view name. An optional next sibling holds
			// the list of column names.
			XNode xName = xView.firstChild();
			XNode xParam = xName.nextSibling();
			String viewName = xName.innerText();
			/* In case we have the parameter specifying names for each select field,
			 * we make an independent process (queries) for each union block, otherwise a single process
			 * is enough. If the table view does not define the parameter (just the view name) it normally means both queries
			 * have the same field names anyway.
			 */
			if (xParam != null) {
				Query[] queries;
				// With a union, each block gets its own Query over the same nodes. Setting aliases
				// through them changes this query's XML directly.
				if (isUnion()) {
					queries = new Query[unionQueries.size()];
					for (int i = 0; i < unionQueries.size(); i++) {
						queries[i] = new Query(unionQueries.get(i), additionalTerminals);
					}
				} else {
					queries = new Query[1];
					// Without a union, this query is changed in place.
					queries[0] = this;
				}
				for (int q = 0; q < queries.length; q++) {
					XNodeList selectFields = queries[q].getSelectFields();
					// View parameters are read as clause fields, so commas and alias elements are
					// left out of the count.
					XNodeList viewParams = getClauseFields(xParam);
					// Fields are paired with parameters by position, so the counts must match
					// exactly. For example, 3 select fields against 2 view columns throws.
					if (selectFields.size() != viewParams.size()) {
						throw new QueryException("TransformToEquivalentSelect: The number of select fields is different to the number of view parameters");
					}
					// All select fields use the same names of the view parameters rather than the existing aliases or field names
					for (int i = 0; i < viewParams.size(); i++) {
						// Replaces any existing alias with the view column name at the same
						// position.
						QueryAlias.setAlias(selectFields.get(i), true, viewParams.get(i).innerText());
					}
				}
			}
			// Remove the "view" element
			xView.parent().removeChild(xView);
			xView = null;
			xRoot.setAttribute("type", "view");
			xRoot.setAttribute("name", viewName);
		}
	}

	/* ----------------------- General Methods --------------------- */

	/* Get the structure methods keep the original capitalization of the text */

	/**
	 * Returns the xmNode query processed by the Parser so the structure is kept unaltered.
	 */
	public XNode getXML() {
		return xRoot;
	}

	/**
	 * Returns a list of "on" nodes
	 */
	public XNodeList getOnList() {
		return xOnList;
	}

	/**
	 * Returns a list of table references in the XML structure (xFrom) skipping derived tables and parentheses. Note the nodes could represent simple
	 * table names or "xschema" and "dot" elements.
	 * If includeDerived is true, it will also include table references to derived tables
	 * If includeSubqueries is true, it will include tables references for correlated subqueries, too. Note in this
	 * case, all references from select, where and having will be included.
	 * 
	 * Note the method does not allow unions as it can lead to accidental errors where
	 * the method will be only considering the first union block. In those cases it is better
	 * to call the method on each single union block
	 */
	public XNodeList getTableReferences(boolean includeDerivedTables, boolean includeSubqueries) {
		assertNotUnion();
		XNodeList nodes = new XNodeList();
		for (int i = 0; i < xTableList.size(); i++) {
			XNode xTable = xTableList.get(i);
			Keyword xtKeyword = Keyword.key(xTable);
			// Plain tables are always kept. Derived tables and subquery entries are kept only when
			// their flag is set.
			if ((!xtKeyword.isDerivedTable() && !xtKeyword.isSubquery()) || (includeDerivedTables && xtKeyword.isDerivedTable()) ||
					(includeSubqueries && xtKeyword.isSubquery())) {
				nodes.add(xTable);
			}
		}
		return nodes;
	}

	/**
	 * Returns a list of table references in the XML structure (xFrom) excluding derived tables and subqueries.
	 */
	public XNodeList getTableReferences() {
		return getTableReferences(false, false);
	}

	/** Returns the table name or alias from the given table reference node */
	public static String getTableName(XNode xTable) {
		// A plain table gives its alias when it has one, and its own text otherwise. A derived
		// table gives only its alias, which is empty if none was written.
		String alias = QueryAlias.getAlias(xTable);
		if (xTable.isText()) {
			return alias.equals("") ? xTable.innerText() : alias;
		}
		if (Keyword.key(xTable).is("derivedtable")) {
			return alias;
		}
		// Any other node kind, such as a composite schema.table reference, is rejected.
		throw new QueryException("The node does not represent a table: " + xTable.outerXml());
	}

	/**
	 * Returns a list of table names (uniquely specified either by name or alias) from the given table references in the XML structure. If
	 * includeDerivedTables is specified, also includes derivedTables, otherwise only simple tables will be returned.
	 */
	public List<String> getTableReferencesByTableName(boolean includeDerivedTables) {
		XNodeList tableRefs = getTableReferences(includeDerivedTables, false);
		List<String> tableNames = new ArrayList<String>();
		for (int i = 0; i < tableRefs.size(); i++) {
			tableNames.add(getTableName(tableRefs.get(i)));
		}
		return tableNames;
	}

	/**
	 * Returns a list of subquery references in the XML structure found in the indicated clauses: select, where and/or having,
	 * in this order. The nodes represent "par" and "subquery" XML elements.
	 */
	public XNodeList getSubqueryReferences(boolean includeSelect, boolean includeWhere, boolean includeHaving) {
		assertNotUnion();
		XNodeList nodes = new XNodeList();
		if (includeSelect) {
			// Results are appended per clause in select, where, having order. A null clause adds
			// nothing.
			nodes.add(getSubqueryReferencesInClause(xSelect));
		}
		if (includeWhere) {
			nodes.add(getSubqueryReferencesInClause(xWhere));
		}
		if (includeHaving) {
			nodes.add(getSubqueryReferencesInClause(xHaving));
		}

		return nodes;
	}

	/** Returns the subqueries existing on a clause */
	private XNodeList getSubqueryReferencesInClause(XNode xClause) {
		XNodeList nodes = new XNodeList();
		if (xClause == null) {
			return nodes;
		}
		XHIterator xi = new XHIterator(xClause);
		while (xi.hasNext()) {
			if (xi.getNode().isElement() && Keyword.key(xi.getNode()).is(Keyword.KW_SUBQUERY)) {
				// Each candidate node is wrapped in a Query only to apply the isSubquery test.
				// Nodes that fail keep being traversed, so subqueries inside them can still be
				// found.
				Query q = new Query(xi.getNode(), additionalTerminals);
				if (q.isSubquery()) {
					nodes.add(xi.getNode());
					// Only the outermost subquery is listed; nested ones are not.
					xi.skipChildren();
				}
			}
		}
		return nodes;
	}

	/**
	 * Returns a list of table names defined in this query or view skipping derived tables (which also contain tables inside the derived) and
	 * parentheses. Note the nodes could represent simple table names, "xschema" and "dot" elements.
	 * The names could be duplicated in case the query uses the same table more than once.
	 * 
	 * Note: The correlated subqueries (on "where" and "having" clauses) are ignored. Note the method does not allow unions as it can lead to
	 * accidental errors where the method will be only considering the first union block. In those cases it is better
	 * to call the method on each single union block
	 */
	public List<String> getTableNames() {
		assertNotUnion();
		XNodeList nodes = getTableReferences();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < nodes.size(); i++) {
			XNode xTable = nodes.get(i);
			// Uses the raw table text, not the alias, so the same table used twice appears twice.
			names.add(xTable.innerText());
		}
		return names;
	}

	public int getTableCount() {
		// Counts every collected from entry, including derived tables and subquery entries.
		return xTableList.size();
	}

	/** Returns a list of select clause fields including the alias as they are written in the query, without making any analysis. 
	 * Note the method does not allow unions as it can lead to
	 * accidental errors where the method will be only considering the first union block. In those cases it is better
	 * to call the method on each single union block
	 */
	public XNodeList getSelectFields() {
		assertNotUnion();
		return getClauseFields(xSelect);
	}
	
	/** Returns a list of orderby clause fields including the alias as they are written in the query, without making any analysis. */
	public XNodeList getOrderByFields() {
		return getClauseFields(xOrderBy);
	}

	/** Assigns an alias to all columns that have not an alias in the query */
	public void ensureSelectFieldsAlias(String prefix) {
		XNodeList fields = getSelectFields();
		for (int i = 0; i < fields.size(); i++) {
			if (QueryAlias.getAlias(fields.get(i)).equals("")) {
				// The suffix is the field's position in the full select list, not a count of
				// missing aliases. For example, prefix "c" with the third field unaliased gives
				// "c2".
				QueryAlias.setAlias(fields.get(i), true, prefix + i);
			}
		}
	}

	/** Returns a list of group by clause fields including the alias as they are written in the query, without making any analysis. 
	 * Note the method does not allow unions as it can lead to
	 * accidental errors where the method will be only considering the first union block. In those cases it is better
	 * to call the method on each single union block
	 */
	public XNodeList getGroupByFields() {
		assertNotUnion();
		return getClauseFields(xGroupBy);
	}

	/**
	 * Keys are lower-cased. When two fields map to the same key, the later field replaces the
	 * earlier one.
	 */
	public Map<String, XNode> getSelectListAsMap() {
		XNodeList fields = getSelectFields();
		Map<String, XNode> map = new HashMap<String, XNode>();
		for (int i = 0; i < fields.size(); i++) {
			QueryField field = QueryField.field(fields.get(i));
			if (field.hasAlias()) {
				map.put(field.getAlias().toLowerCase(), fields.get(i));
			} else if (field.isFieldName()) {
				map.put(field.toString().toLowerCase(), fields.get(i));
			} else {// Remove whitespaces in non-aliased functions
				// For example, "SUM(a + b)" becomes the key "sum(a+b)", so spacing differences in
				// the query do not change the key.
				map.put(field.toString().toLowerCase().replace(" ", ""), fields.get(i));
			}
		}
		return map;
	}

	/** Returns a list of fields on a clause such as select, order by or group by including the alias as they are written in the
	 * query */
	public static XNodeList getClauseFields(XNode xClause) {
		XNodeList fields = new XNodeList();
		if (xClause == null) {
			return fields;
		}
		XIterator xi = new XIterator(xClause);
		while (xi.hasNext()) {
			Keyword xKey = Keyword.key(xi.getNode());
			// Only direct children of the clause are returned, so commas and alias elements never
			// appear as fields.
			if (!xKey.is("coma") && !xKey.isAlias()) {// Avoid commas and alias XML elements
				fields.add(xi.getNode());
			}// Only direct children are visited, the inside of each field is not traversed
		}
		return fields;
	}

	/** Returns a list of column references present in an expression or condition such as a select field, where or join clause. 
	 * Note it allows arithmetic operations, aggregations,
	 * functions and composites. The structure allow deducing the table + column or schema + table + column but here we return the column
	 * reference as is written in the query, without any processing
	 */
	public XNodeList getExpressionFieldNames(XNode xClause) {
		XNodeList fields = new XNodeList();
		if (xClause == null) {
			return fields;
		}
		XHIterator xhi = new XHIterator(xClause);
		while (xhi.hasNext()) {
			if (Keyword.key(xhi.getNode()).isTerminal(additionalTerminals)) {
				// The terminal node itself is still passed to QueryField below; only its children
				// are skipped.
				xhi.skipChildren(); // Skip "par" subquery, duplicateValue, etc.
			}
			QueryField field = QueryField.field(xhi.getNode());
			if (field.isFieldName()) {
				fields.add(xhi.getNode());
			}
		}
		return fields;
	}

	/** Returns an xNodeList of text elements corresponding to columns for the given clause */
	public XNodeList getClauseColumns(XNode xClause) {
		XNodeList allColumns = new XNodeList();
		if (xClause == null) {
			return allColumns;
		}
		// A clause that is itself a column reference is returned as the only result.
		if (isColumnReference(xClause, false)) {
			allColumns.add(xClause);
			return allColumns;
		}

		XHIterator xi = new XHIterator(xClause);
		// Inside from, table names are not taken as columns. Columns are read only from
		// on-conditions and function arguments.
		if (Keyword.key(xClause).is("from")) {
			while (xi.hasNext()) {
				if (Keyword.key(xi.getNode()).is("on")) {
					// Obtain columns for the expression of the join
					allColumns.add(getClauseColumns(xi.getNode()));
					xi.skipChildren();
				} else if (Keyword.key(xi.getNode()).is("function")) {
					// Obtain columns for the function parameters
					XNode args = xi.getNode().firstChild().nextSibling(); // first child is the name of the function, second is the arguments
					if (args != null) {
						allColumns.add(getClauseColumns(args));
					}
					xi.skipChildren();
				} else if (Keyword.key(xi.getNode()).isDerivedTable()) {
					// Discard derived tables that have their columns without explicit table
					xi.skipChildren();
				}
			}
		} else {
			while (xi.hasNext()) {
				if (isColumnReference(xi.getNode(), false)) {
					allColumns.add(xi.getNode());
					// A composite name is returned as a single column, so its parts are not listed
					// separately.
					xi.skipChildren(); // It is not necessary to continue iterating to find more columns inside a composite name or within function
																					// parameters
				} else if (Keyword.key(xi.getNode()).is("function")) {
					// Obtain columns for the function parameters
					XNode args = xi.getNode().firstChild().nextSibling(); // first child is the name of the function, second is the arguments
					if (args != null) {
						allColumns.add(getClauseColumns(args));
					}
					xi.skipChildren();
				} else if (Keyword.key(xi.getNode()).is(Keyword.KW_SUBQUERY) || Keyword.key(xi.getNode()).isTerminal(additionalTerminals)) {
					// Do not consider as columns anything inside subqueries (they can be correlated or not but they have their own "where" and "having"
					// columns) or any other terminal node such as duplicatevalue
					xi.skipChildren();
				}
			}
		}
		return allColumns;
	}

	/** Indicates if the given node is a text element starting by a letter, a double quote or a bracket, or a composite name */
	private boolean isColumnReference(XNode xn, boolean includeParameters) {
		// Text counts as a column when its first character is a letter, a double quote or a
		// bracket. For example, "price", "\"Price\"" and "[price]" qualify, while "10" does not.
		// Composite elements always qualify.
		return (xn.isText() && (includeParameters ||
				Character.isLetter(xn.value().charAt(0)) || xn.value().charAt(0) == '\"' || xn.value().charAt(0) == '[')) ||
				Keyword.key(xn).is("composite");
	}

	/**
	 * Returns a list of aggregate functions present in a given clause. Those can be aggregate functions at toplevel or within arithmetic
	 * operations and functions.
	 */
	public XNodeList getClauseAggregateFunctions(XNode xClause) {
		XNodeList fields = new XNodeList();
		if (xClause == null) {
			return fields;
		}
		if (xClause.isText()) {
			return fields;
		}
		XHIterator xhi = new XHIterator(xClause);
		while (xhi.hasNext()) {
			Keyword xKey = Keyword.key(xhi.getNode());
			// Aggregates inside a subquery belong to that subquery's own level.
			if (xKey.is(Keyword.KW_SUBQUERY)) {
				xhi.skipChildren(); // Avoid searching inside nested subqueries
			}
			// countx is listed next to the general aggregate keyword, so both kinds of count are
			// returned.
			if (xKey.is(Keyword.KW_AGGREGATE) || xKey.is("countx")) {
				fields.add(xhi.getNode());
			}
		}
		return fields;
	}

	/**
	 * Returns a list of aggregate expressions existing in a given clause. A expression is considered an aggregate if it has at toplevel an aggregate
	 * function or an aggregate within an arithmetic operation or function. Note the subqueries are skipped.
	 */
	public XNodeList getClauseAggregateExpressions(XNode xClause) {
		XNodeList fields = new XNodeList();

		XNodeList allFields = getClauseFields(xClause);
		for (int i = 0; i < allFields.size(); i++) {
			Keyword xKey = Keyword.key(allFields.get(i));
			if (xKey.is(Keyword.KW_SUBQUERY)) {
				continue;
			}
			// A field is added when it is an aggregate itself, and again when it contains one, so
			// callers may see the same node more than once.
			if (xKey.is(Keyword.KW_AGGREGATE) || xKey.is("countx")) {
				fields.add(allFields.get(i));
			}
			XNodeList internalAggr = getClauseAggregateFunctions(allFields.get(i));
			if (internalAggr.size() > 0) {
				fields.add(allFields.get(i));
			}
		}

		return fields;
	}

	/**
	 * Returns a list of relational expressions (e.g. xyz > 0, alpha = 2 AND beta = 3): for each node matching the target keywords
	 * outside subqueries, its parent is returned.
	 */
	public XNodeList getClauseRelationalExpressions(XNode xClause, String[] targetClauses) {
		XNodeList clauses = new XNodeList();
		if (xClause == null) {
			return clauses;
		}
		XHIterator xi = new XHIterator(xClause);
		while (xi.hasNext()) {
			if (xi.getNode().isElement()) {
				Keyword key = Keyword.key(xi.getNode());
				if (key.is(Keyword.KW_SUBQUERY)) {
					xi.skipChildren();
					continue;
				}
				if (key.is(targetClauses)) {
					// The parent is returned, so the result is the whole comparison rather than
					// only its operator.
					clauses.add(xi.getNode().parent());
				}
			}
		}
		return clauses;
	}

	/**
	 * If this query is a correlated subquery, returns the left predicate (attribute) associated with the subquery.
	 * The attribute can be a table.column or a single column
	 */
	public XNode getSubqueryLeftPredicate() {
		return getSubqueryLeftPredicate(xRoot);
	}

	public XNode getSubqueryLeftPredicate(XNode root) {
		// A subquery can be either exists or belong to arithmetic operator or not well formed query
		Keyword key = Keyword.key(root);
		if (key.is(Keyword.KW_EXISTS)) {
			// Exists has no left-hand operand.
			return null;// There is not predicate
		} else {
			// All parents are searched to deal with function(subquery) scenario
			if (XUtil.getFirstSiblingElement(root, Keyword.KW_ARITHMETIC_OP) != null) {
				return getSubqueryLeftPredicate(root.parent());
			}
			// In case there is not any sibling, we search on the parent to deduce the table
			if (root.previousSibling() == null && root.nextSibling() == null) {
				return getSubqueryLeftPredicate(root.parent());
			}
			// Otherwise the operand is the node just before the subquery, as in "x IN (...)".
			return root.previousSibling();
		}
	}

	/** Returns the alias of this query if any. Otherwise returns an empty string */
	public String getQueryAlias() {
		return QueryAlias.getAlias(xRoot);
	}

	/** Remove the given subtree if it does not have any node */
	private XNode removeClauseIfEmpty(XNode xmNode) {
		if (xmNode == null) {
			return null;
		}
		if (xmNode.firstChild() == null) {
			xmNode.parent().removeChild(xmNode);
			return null;
		}
		return xmNode;
	}

	/**
	 * Removes a clause from a given query; indicate the corresponding Keywords from Keyword. Note only a clause
	 * of the same query level is supposed to be removed.
	 */
	public void removeClause(String clauseKeyword) {
		XIterator xi = new XIterator(xRoot);
		while (xi.hasNext()) {
			XNode xn = xi.getNode();
			Keyword xk = Keyword.key(xn);

			if (xk.is(clauseKeyword)) {
				// Only the first matching direct child of the root is removed.
				xi.removeNode();
				break;
			}
		}
		// Fills the class attributes so if there is any subsequent use they are updated.
		fillAttributes(xRoot, false);
	}

	/**
	 * Obtains all queries as a list of queries in the xmNode XML structure of this query akin to select statements on a Query. The
	 * parameters indicate if derived tables and subqueries must be included
	 */
	public List<Query> getAllQueries(XNode xn, boolean obtainDerivedTables, boolean obtainSubqueries) {
		List<Query> allq = new ArrayList<Query>();
		traverseAllQueries(xn, allq, obtainDerivedTables, obtainSubqueries);
		return allq;
	}

	public List<Query> getAllQueries(XNode xn) {
		return getAllQueries(xn, true, true);
	}

	/** Method to traverse recursively the structure to obtain all queries uniquely describing the structure of the query */
	private void traverseAllQueries(XNode xn, List<Query> allq, boolean obtainDerivedTables, boolean obtainSubqueries) {
		Keyword key = Keyword.key(xn);
		if (key.is(Keyword.KW_SELECT)) {
			// A query is built on the parent of each select node so that subquery and
			// derived-table tests see the wrapping node.
			Query dq = new Query(xn.parent(), additionalTerminals);
			// The first query found is always kept, even when it is itself a derived table or a
			// subquery. The filters only apply to nested ones.
			if (!obtainDerivedTables && !allq.isEmpty() && dq.isDerivedTable()) {
				// Returning here also stops the recursion, so queries nested inside a filtered-out
				// one are never visited.
				return;
			}
			if (!obtainSubqueries && !allq.isEmpty() && dq.isSubquery()) {
				return;
			}
			allq.add(new Query(xn.parent(), additionalTerminals));
		}
		XIterator xi = new XIterator(xn);
		while (xi.hasNext()) {
			if (xi.getNode().isElement()) {
				traverseAllQueries(xi.getNode(), allq, obtainDerivedTables, obtainSubqueries);
			}
		}
	}

	/**
	 * Obtains the real table names in the xmNode query and all its subqueries as a list without duplicates and without alias (only table name)
	 */
	public List<String> getAllTableNames() {
		List<String> allt = new ArrayList<String>();
		// Get all tables from all queries
		List<Query> allq = getAllQueries(xRoot);
		for (int i = 0; i < allq.size(); i++) {
			Query q = allq.get(i);
			List<String> allqt = q.getTableNames();
			for (int j = 0; j < allqt.size(); j++) {
				// Names are trimmed before the duplicate check, so surrounding spaces do not
				// create extra entries.
				allt.add(allqt.get(j).trim());
			}
		}

		// Remove duplicated table names
		List<String> alldt = new ArrayList<String>();
		for (int i = 0; i < allt.size(); i++) {
			// Duplicates are compared without regard to case, and the first spelling seen is kept.
			if (!isInIgnoreCase(allt.get(i), alldt)) {
				alldt.add(allt.get(i));
			}
		}
		return alldt;
	}

	/** Obtains the table references in the xmNode query, including derived table references */
	public XNodeList getAllTableReferences() {
		XNodeList allt = new XNodeList();
		// Get all tables from the queries, excluding those inside derived tables and subqueries
		List<Query> allq = getAllQueries(xRoot, false, false);
		for (int i = 0; i < allq.size(); i++) {
			Query q = allq.get(i);
			XNodeList allqt = q.getTableReferences(true, false);
			for (int j = 0; j < allqt.size(); j++) {
				allt.add(allqt.get(j));
			}
		}
		return allt;
	}

	/**
	 * Obtains all subqueries from the current query returning the references to the "par" or "notin" XML nodes for each subquery.
	 * 
	 * Note the first element is always skipped (does not apply to the current query but to the parent if any). In case a subquery contains one or
	 * more subqueries, they will be included in the list as well
	 */
	public XNodeList getAllSubqueryReferences() {
		XNodeList allSubq = new XNodeList();
		// Get all queries including subqueries but not derived tables
		List<Query> allq = getAllQueries(xRoot, false, true);
		// Index 0 is the query the search started from, and it is left out.
		for (int i = 1; i < allq.size(); i++) {
			Query q = allq.get(i);
			if (q.isSubquery()) {
				allSubq.add(q.xRoot);
			}
		}
		return allSubq;
	}

	/**
	 * Returns a list of text elements which can correspond to columns or parameters or composite names recursively searching query and subqueries
	 */
	public XNodeList getAllColumnReferences() {
		XNodeList allRefs = new XNodeList();
		getAllColumnReferences(allRefs, xRoot, false, false);
		return allRefs;
	}

	/** Obtains all the columns iterating recursively for each query/subquery and for union queries */
	private void getAllColumnReferences(XNodeList allRefs, XNode xn, boolean inFrom, boolean inOn) {
		Keyword key = Keyword.key(xn);
		if (key.isElement()) {
			// Terminals, such as subquery parentheses, and aliases are not searched for columns.
			if (key.isTerminal(additionalTerminals) || key.isAlias()) {
				return; // Avoid searching inside par, duplicateValue, alias, etc
			}
			if (key.is("from")) {
				inFrom = true;
				// Entering from starts in table-reference mode, where text is read as a table
				// rather than a column.
				inOn = false;	// Initially we assume it is a join table reference, hence we have to avoid to
				// get the column name if there is no table name
			} else if (key.is("on")) {
				inOn = true;
			} else if (key.is(Keyword.KW_TOPLEVEL)) {// associated with 'select' or 'bulk'
				inFrom = false;
				inOn = false;
			}

			XIterator xi = new XIterator(xn);
			while (xi.hasNext()) {
				getAllColumnReferences(allRefs, xi.getNode(), inFrom, inOn);
			}// Use the same inFrom and inOn variables here to detect keywords for joins
		} else if (isColumnReference(xn, false)) {// TODO: Also get parameters?
			// In from but outside on, column-like text is a table reference, so it is not added.
			if (inFrom && !inOn) {
				return; // Skip composite columns in 'from' as they are table alias
			}// Include only nested columns in Joins
			allRefs.add(xn);
		}
	}

	/** Returns a list of composite columns (represented with a lot of attributes/details) from this query, skipping inner subqueries */
	public List<CompositeColumn> getAllComposites() {
		List<CompositeColumn> composites = new ArrayList<CompositeColumn>();
		XHIterator xhi = new XHIterator(xRoot);
		while (xhi.hasNext()) {
			XNode xn = xhi.getNode();
			Keyword xk = Keyword.key(xn);
			if (xk.is("composite")) {
				CompositeColumn composite = new CompositeColumn(xn);
				composites.add(composite);
				xhi.skipChildren();
				continue;
			}
			// Composites inside subqueries and derived tables belong to those inner queries.
			if (xk.isSubquery() || xk.isDerivedTable()) { // Skip subqueries and check only in this query
				xhi.skipChildren();
				continue;
			}
		}
		return composites;
	}

	/** Checks the current query is a not a union query raising exception if so */
	public void assertNotUnion() {
		if (isUnion()) {
			throw new QueryException("Invalid method for UNION queries");
		}
	}

	/** Returns true if the string is in the target list, ignoring case */
	private boolean isInIgnoreCase(String s, List<String> target) {
		for (int i = 0; i < target.size(); i++) {
			if (s.equalsIgnoreCase(target.get(i))) {
				return true;
			}
		}
		return false;
	}
}
