package giis.tdrules.query.io;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.QueryException;

/**
 * Parses a text of one or more SQL statements into XML trees that {@link giis.tdrules.query.Query}
 * reads and {@link QueryWriter} writes back.
 * 
 * <p>Statements end at a ';' outside quotes, comments and parentheses; each may be followed by its
 * parameter block ({@code <parameters>...</parameters>}). The root of each tree is an element
 * {@code sql} holding the clauses {@code select} (attribute distinct), {@code from}, {@code where},
 * {@code groupby}, {@code having}, {@code orderby}; or {@code unionblock} elements with {@code union}
 * / {@code unionall} between them and an optional trailing {@code orderby}; or a single {@code par}
 * (query in parentheses); a view starts with a {@code createview} element.
 * 
 * <p>Lists (select, group by, order by, from, arguments, value lists) hold one node per item
 * separated by empty {@code coma} elements, with an {@code alias} element after an aliased item.
 * Conditions (where, having, on, when, paren) are a flat sequence of operands separated by
 * {@code and}/{@code or}, each operand optionally preceded by {@code not}; an operand is a
 * {@code paren} (nested condition) or a {@code cond} holding one atomic predicate, e.g.
 * {@code <cond>a<eq/>1</cond>}, {@code <cond>a<in>1<coma/>2</in></cond>},
 * {@code <cond><exists>...</exists></cond>}. Expressions of several terms are {@code expr} elements;
 * {@code t.c} is a {@code composite}; functions are {@code <function>NAME<args>...</args></function>},
 * aggregates {@code sum}, {@code countdistinct}..., count(*) is {@code countx}.
 * 
 * <p>Instances keep no shared state: several parsers may run in parallel threads.
 */
public class QueryParser {
	/**
	 * roots and parameters are parallel lists: index i holds statement i and its block.
	 */
	private final List<XNode> roots = new ArrayList<>();
	private final List<String> parameters = new ArrayList<>();

	/** Parses the statements of a SQL text; throws QueryException on a syntax error */
	public QueryParser(String sql) {
		this(sql, new QueryParserConfig());
	}

	/** Parses the statements of a SQL text with a configuration (e.g. parameters to replace) */
	public QueryParser(String sql, QueryParserConfig config) {
		// With no replacement map, parameters stay as PARAM tokens.
		Map<String, String> replace = config.getParamsToReplace() == null ? null : config.getParamsToReplace().getMap();
		// A null text is read as empty and gives no statements.
		for (Chunk chunk : split(sql == null ? "" : sql)) {
			// The tokenizer gets the whole text with the chunk bounds, so positions and error
			// line/column refer to the whole text.
			List<Token> tokens = new Tokenizer(sql, chunk.start, chunk.end, replace).tokenize();
			// A chunk with only blanks or comments creates no statement.
			if (tokens.size() > 1) { // more than the end token
				roots.add(new StatementParser(sql, tokens).parse());
				parameters.add(chunk.params);
			} else if (!parameters.isEmpty() && !chunk.params.equals("")) {
				// Example: "SELECT 1; <parameters>..</parameters>" splits into "SELECT 1" and an
				// empty chunk carrying the block. A block before any statement is dropped.
				parameters.set(parameters.size() - 1, chunk.params); // block after the ';' of its statement
			}
		}
	}

	/** Number of statements */
	public int getCount() {
		return roots.size();
	}

	/** Tree of the first statement */
	public XNode getXML() {
		return getXML(0);
	}

	/** Tree of statement i (0-based) */
	public XNode getXML(int i) {
		if (i >= roots.size()) {
			throw new QueryException("There is no SQL statement number " + (i + 1));
		}
		return roots.get(i);
	}

	/** SQL of the first statement, written from its tree */
	public String getParsedSQL() {
		return getParsedSQL(0);
	}

	/** SQL of statement i, written from its tree as it is now */
	public String getParsedSQL(int i) {
		return new QueryWriter().getSql(getXML(i));
	}

	/** Text of the parameter block that follows statement i, "" if none */
	public String getDataParameters(int i) {
		// Statements are numbered 0..getCount()-1; anything else throws.
		return parameters.get(i);
	}

	/** Removes the leading blanks and comments of a SQL text */
	public static String removeLeadingChars(String sql) {
		int i = 0;
		while (i < sql.length()) {
			if (Character.isWhitespace(sql.charAt(i))) {
				i++;
			} else if (sql.startsWith("--", i)) {
				int end = sql.indexOf('\n', i);
				// An unclosed comment consumes the rest, leaving "".
				i = end < 0 ? sql.length() : end + 1;
			} else if (sql.startsWith("/*", i)) {
				int end = sql.indexOf("*/", i + 2);
				i = end < 0 ? sql.length() : end + 2;
			} else {
				break;
			}
		}
		return sql.substring(i);
	}

	/* ------------------------------ Statement splitting ------------------------------ */

	private static class Chunk {
		int start;
		int end;
		String params = "";

		Chunk(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}

	/** End (exclusive) of a quoted part or comment starting at i, or i if none starts there */
	private static int skipQuotedOrComment(String s, int i) {
		char c = s.charAt(i);
		if (c == '\'' || c == '"' || c == '`' || c == '[') {
			// A bracketed name closes with ']'; the other quotes close with themselves.
			char close = c == '[' ? ']' : c;
			int j = i + 1;
			while (j < s.length()) {
				if (s.charAt(j) == close) {
					// A doubled closing quote is an escaped quote, e.g. 'it''s'. This does not
					// apply to ']'.
					if (close != ']' && j + 1 < s.length() && s.charAt(j + 1) == close) {
						j += 2; // doubled quote
						continue;
					}
					return j + 1;
				}
				j++;
			}
			// An unclosed quote runs to the end of the text.
			return s.length();
		}
		if (s.startsWith("--", i)) {
			int end = s.indexOf('\n', i);
			return end < 0 ? s.length() : end + 1;
		}
		if (s.startsWith("/*", i)) {
			int end = s.indexOf("*/", i + 2);
			return end < 0 ? s.length() : end + 2;
		}
		return i;
	}

	private static List<Chunk> split(String s) {
		List<Chunk> chunks = new ArrayList<>();
		int start = 0;
		// Parenthesis depth keeps a ';' or block inside a subquery from splitting.
		int depth = 0;
		int i = 0;
		while (i < s.length()) {
			int skip = skipQuotedOrComment(s, i);
			if (skip > i) {
				i = skip;
				continue;
			}
			char c = s.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (c == ';' && depth <= 0) {
				chunks.add(new Chunk(start, i));
				start = i + 1;
				depth = 0;
			} else if (c == '<' && depth <= 0 && isParametersStart(s, i)) {
				Chunk chunk = new Chunk(start, i);
				int end = parametersEnd(s, i);
				chunk.params = s.substring(i, end).trim();
				chunks.add(chunk);
				start = end;
				i = end;
				depth = 0;
				// Resumes right after the block, skipping the i++ below.
				continue;
			}
			i++;
		}
		// The last chunk is always added, even when empty; the constructor ignores empty ones.
		chunks.add(new Chunk(start, s.length()));
		return chunks;
	}

	private static boolean isParametersStart(String s, int i) {
		String tag = "<parameters";
		// Case insensitive, and a character must follow the tag name, so "<parametersX" is not a
		// block.
		if (!s.regionMatches(true, i, tag, 0, tag.length()) || i + tag.length() >= s.length()) {
			return false;
		}
		char next = s.charAt(i + tag.length());
		return next == '>' || next == '/' || Character.isWhitespace(next);
	}

	private static int parametersEnd(String s, int i) {
		int close = s.indexOf('>', i);
		if (close < 0) {
			return s.length();
		}
		// A self-closed "<parameters/>" has no closing tag.
		if (s.charAt(close - 1) == '/') {
			return close + 1; // <parameters/>
		}
		int end = s.toLowerCase(Locale.ROOT).indexOf("</parameters>", close);
		// A missing closing tag makes the block run to the end of the text.
		return end < 0 ? s.length() : end + "</parameters>".length();
	}

	/* ------------------------------ Tokens ------------------------------ */

	private enum Type {
		/**
		 * END is always the last token; the parser stops at it.
		 */
		WORD, KEYWORD, NUMBER, STRING, PARAM, SYMBOL, END
	}

	private static class Token {
		final Type type;
		final String text;
		final int pos;

		Token(Type type, String text, int pos) {
			this.type = type;
			this.text = text;
			this.pos = pos;
		}

		boolean is(String keywordOrSymbol) {
			// Only keywords and symbols match, so a quoted or dotted name never reads as SELECT,
			// FROM and so on.
			return (type == Type.KEYWORD || type == Type.SYMBOL) && text.equalsIgnoreCase(keywordOrSymbol);
		}
	}

	/**
	 * Words outside this set, e.g. TOP, DATE or CAST, stay WORD tokens.
	 */
	private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("SELECT", "DISTINCT", "ALL", "FROM", "WHERE",
			"GROUP", "BY", "HAVING", "ORDER", "ASC", "DESC", "UNION", "INTERSECT", "EXCEPT", "AND", "OR", "NOT", "IN",
			"EXISTS", "BETWEEN", "LIKE", "IS", "NULL", "AS", "ON", "USING", "JOIN", "INNER", "LEFT", "RIGHT", "FULL",
			"OUTER", "CROSS", "NATURAL", "CASE", "WHEN", "THEN", "ELSE", "END", "CREATE", "VIEW", "LIMIT", "OFFSET",
			"FETCH"));

	/**
	 * Two-character symbols come first so "<=" is not read as "<" then "=".
	 */
	private static final String[] SYMBOLS = { "<=", ">=", "<>", "!=", "||", "<", ">", "=", "+", "-", "*", "/", "%", "(",
			")", ",", ";" };

	/** Splits the text of one statement into tokens, replacing the configured parameters */
	private static class Tokenizer {
		private final String s;
		private int i;
		private final int end;
		private final Map<String, String> replace;
		private final List<Token> tokens = new ArrayList<>();

		Tokenizer(String s, int start, int end, Map<String, String> replace) {
			this.s = s;
			this.i = start;
			this.end = end;
			this.replace = replace;
		}

		List<Token> tokenize() {
			while (i < end) {
				char c = s.charAt(i);
				// Quote characters are excluded from skipping so they are read below as strings or
				// quoted names; only comments are skipped here.
				int skip = c == '\'' || c == '"' || c == '`' || c == '[' ? i : skipQuotedOrComment(s, i);
				if (Character.isWhitespace(c)) {
					i++;
				} else if (skip > i) {
					i = skip;
				} else if (c == '\'') {
					int stop = closedQuote(i);
					add(Type.STRING, s.substring(i, stop), i);
					i = stop;
				} else if (Character.isDigit(c) || c == '.' && i + 1 < end && Character.isDigit(s.charAt(i + 1))) {
					number();
				} else if (isWordStart(c)) {
					word();
				} else if ((c == ':' || c == '@' || c == '?') && i + 1 < end && isWordPart(s.charAt(i + 1))
						|| c == '?') {
					int start = i++;
					while (i < end && isWordPart(s.charAt(i))) {
						i++;
					}
					parameter(s.substring(start, i), start);
				} else {
					symbol();
				}
			}
			tokens.add(new Token(Type.END, "", end));
			return tokens;
		}

		/** End of the quoted part starting at start; error if it is not closed in the statement */
		private int closedQuote(int start) {
			int stop = skipQuotedOrComment(s, start);
			// Errors if the quote closes beyond this statement or never closes. stop == start+1 is
			// a quote that is the last character, which would otherwise pass as its own closer.
			if (stop > end || s.charAt(stop - 1) != (s.charAt(start) == '[' ? ']' : s.charAt(start)) || stop == start + 1) {
				throw new QueryException("SQL syntax error " + where(s, start) + ": quote not closed");
			}
			return stop;
		}

		private void add(Type type, String text, int pos) {
			tokens.add(new Token(type, text, pos));
		}

		private static boolean isWordStart(char c) {
			return Character.isLetter(c) || c == '_' || c == '"' || c == '`' || c == '[';
		}

		private static boolean isWordPart(char c) {
			return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
		}

		private void number() {
			int start = i;
			// Digits and dots in one token, e.g. "1.5".
			while (i < end && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
				i++;
			}
			// An exponent needs a digit or sign after the e, e.g. "1e5" or "2E-3"; "1e" gives the
			// number 1 and the word e.
			if (i < end && (s.charAt(i) == 'e' || s.charAt(i) == 'E') && i + 1 < end
					&& (Character.isDigit(s.charAt(i + 1)) || "+-".indexOf(s.charAt(i + 1)) >= 0)) {
				i += 2;
				while (i < end && Character.isDigit(s.charAt(i))) {
					i++;
				}
			}
			add(Type.NUMBER, s.substring(start, i), start);
		}

		/** A name, with its dotted parts (s.t, t.c, t.*) in the same token */
		private void word() {
			int start = i;
			boolean quoted = namePart();
			// Dotted parts join the name, e.g. "s.t.c" or "t.*"; a star ends it.
			while (i + 1 < end && s.charAt(i) == '.' && (isWordStart(s.charAt(i + 1)) || s.charAt(i + 1) == '*')) {
				i++;
				// A dotted name is never taken as a keyword.
				quoted = true;
				if (s.charAt(i) == '*') {
					i++;
					break;
				}
				namePart();
			}
			String text = s.substring(start, i);
			// Quoted names are never keywords, e.g. "select" in double quotes is a name.
			boolean keyword = !quoted && RESERVED.contains(text.toUpperCase(Locale.ROOT));
			add(keyword ? Type.KEYWORD : Type.WORD, text, start);
		}

		/** Reads one part of a name; true if quoted */
		private boolean namePart() {
			char c = s.charAt(i);
			if (c == '"' || c == '`' || c == '[') {
				i = closedQuote(i);
				return true;
			}
			while (i < end && isWordPart(s.charAt(i))) {
				i++;
			}
			return false;
		}

		private void parameter(String name, int pos) {
			String value = replace == null ? null : replace.get(name);
			if (value == null) {
				add(Type.PARAM, name, pos);
				return;
			}
			// The value is tokenized on its own with no further replacement, and its END token is
			// dropped. An empty value adds no tokens.
			List<Token> valueTokens = new Tokenizer(value, 0, value.length(), null).tokenize();
			for (Token t : valueTokens.subList(0, valueTokens.size() - 1)) {
				add(t.type, t.text, pos); // positions of the value point to the parameter
			}
		}

		private void symbol() {
			for (String symbol : SYMBOLS) {
				if (s.startsWith(symbol, i)) {
					add(Type.SYMBOL, symbol, i);
					i += symbol.length();
					return;
				}
			}
			// No symbol matched, e.g. '#' or '{'.
			throw new QueryException("SQL syntax error " + where(s, i) + ": unexpected character '" + s.charAt(i) + "'");
		}
	}

	/** Position of an offset as line and column, for error messages */
	private static String where(String s, int pos) {
		int line = 1;
		int col = 1;
		for (int k = 0; k < pos && k < s.length(); k++) {
			if (s.charAt(k) == '\n') {
				line++;
				col = 1;
			} else {
				col++;
			}
		}
		return "at line " + line + ", column " + col;
	}

	/* ------------------------------ Parser ------------------------------ */

	private static final String[] AGGREGATES = { "count", "sum", "avg", "min", "max" };

	/** Recursive descent parser of one statement; builds the tree in a document of its own */
	private static class StatementParser {
		private final String text;
		private final List<Token> tokens;
		private int pos = 0;
		/**
		 * Each statement gets its own document, so parsers share no nodes.
		 */
		private final XNode root = new XNode("<sql/>");
		private int furthestPos = -1;
		/**
		 * Backtracking in conditionOperand can swallow errors, so the one at the furthest token is
		 * kept for the report.
		 */
		private QueryException furthestError = null;

		StatementParser(String text, List<Token> tokens) {
			this.text = text;
			this.tokens = tokens;
		}

		XNode parse() {
			try {
				statement();
			} catch (QueryException e) {
				// after backtracking, the error found furthest in the text is the one to report
				throw furthestError == null ? e : furthestError;
			}
			return root;
		}

		private void statement() {
			if (peek().is("CREATE")) {
				next();
				expect("VIEW");
				XNode view = root.appendChild("createview");
				view.appendChild(text(name("a view name")));
				if (peek().is("(")) {
					next();
					XNode columns = view.appendChild(element("viewcolumns"));
					do {
						if (columns.firstChild() != null) {
							columns.appendChild(element("coma"));
						}
						columns.appendChild(text(name("a column name")));
					} while (accept(","));
					expect(")");
				}
				expect("AS");
			}
			query(root);
			// Tokens left after a complete query are an error.
			if (peek().type != Type.END) {
				throw error("the end of the statement");
			}
		}

		/* Tokens */

		private Token peek() {
			return tokens.get(pos);
		}

		private Token peek(int ahead) {
			// Looking past the end returns the END token.
			return tokens.get(Math.min(pos + ahead, tokens.size() - 1));
		}

		private Token next() {
			Token t = tokens.get(pos);
			// Never moves past END, so a loop on a missing token ends by failing an expect.
			if (t.type != Type.END) {
				pos++;
			}
			return t;
		}

		private boolean accept(String keywordOrSymbol) {
			if (peek().is(keywordOrSymbol)) {
				next();
				return true;
			}
			return false;
		}

		private void expect(String keywordOrSymbol) {
			if (!accept(keywordOrSymbol)) {
				throw error("'" + keywordOrSymbol + "'");
			}
		}

		private String name(String what) {
			if (peek().type != Type.WORD) {
				throw error(what);
			}
			return next().text;
		}

		private QueryException error(String expected) {
			Token t = peek();
			String near = t.type == Type.END ? "at the end of the SQL" : where(text, t.pos) + " near '" + t.text + "'";
			QueryException e = new QueryException("SQL syntax error " + near + ": expected " + expected);
			// ">=" means that, of two errors at the same token, the later one wins.
			if (pos >= furthestPos) {
				furthestPos = pos;
				furthestError = e;
			}
			return e;
		}

		/* Nodes */

		private XNode element(String name) {
			return root.createElement(name);
		}

		private XNode text(String value) {
			return root.createText(value);
		}

		/* Queries */

		private boolean startsQuery(int ahead) {
			int k = ahead;
			// "((SELECT" also starts a query.
			while (peek(k).is("(")) {
				k++;
			}
			return peek(k).is("SELECT");
		}

		/** Parses a query (union blocks or a single query) into the container */
		private void query(XNode container) {
			List<XNode> first = queryTerm();
			if (!peek().is("UNION")) {
				append(container, first);
				// Covers "(SELECT ...) ORDER BY x"; a select term reads its own ORDER BY.
				if (first.size() == 1 && peek().is("ORDER")) { // (query) ORDER BY ...
					container.appendChild(orderBy());
				}
				limit(container);
				return;
			}
			XNode block = container.appendChild(element("unionblock"));
			append(block, first);
			while (accept("UNION")) {
				container.appendChild(element(accept("ALL") ? "unionall" : "union"));
				block = container.appendChild(element("unionblock"));
				append(block, queryTerm());
			}
			// the order by and limit of the last block apply to the whole union
			List<XNode> trailing = new ArrayList<>();
			// The last block parsed a trailing ORDER BY/LIMIT/OFFSET as its own, so these are
			// moved to the union container. A block always starts with select or par, so the
			// backward walk stops.
			XNode last = block.firstChild();
			while (last.nextSibling() != null) {
				last = last.nextSibling();
			}
			while (last.name().equals("orderby") || last.name().equals("limit") || last.name().equals("offset")) {
				trailing.add(0, last);
				last = last.previousSibling();
			}
			for (XNode n : trailing) {
				block.removeChild(n);
				container.appendChild(n);
			}
			// A last block in parentheses could not take the ORDER BY, so it is read here.
			if (trailing.isEmpty() && peek().is("ORDER")) {
				container.appendChild(orderBy());
			}
			limit(container);
		}

		/** Optional LIMIT n [OFFSET m] (as written by the row limits of StoreType) into the parent */
		private void limit(XNode parent) {
			if (accept("LIMIT")) {
				parent.appendChild(element("limit")).appendChild(expression());
			}
			if (accept("OFFSET")) {
				parent.appendChild(element("offset")).appendChild(expression());
			}
		}

		private void append(XNode parent, List<XNode> nodes) {
			for (XNode n : nodes) {
				parent.appendChild(n);
			}
		}

		/** A select with its clauses, or a query in parentheses (a par element) */
		private List<XNode> queryTerm() {
			List<XNode> nodes = new ArrayList<>();
			if (peek().is("(")) {
				next();
				XNode par = element("par");
				query(par);
				expect(")");
				nodes.add(par);
				return nodes;
			}
			expect("SELECT");
			XNode select = element("select");
			if (accept("DISTINCT")) {
				select.setAttribute("distinct", "true");
			} else {
				accept("ALL");
			}
			if (peek().type == Type.WORD && peek().text.equalsIgnoreCase("TOP")
					&& (peek(1).type == Type.NUMBER || peek(1).is("(") && peek(2).type == Type.NUMBER && peek(3).is(")"))) {
				next(); // SQL Server row limit, as written by StoreType
				boolean par = accept("(");
				select.setAttribute("top", next().text);
				if (par) {
					// Skips the ")" already checked by the lookahead.
					next();
				}
			}
			list(select, true, true);
			nodes.add(select);
			if (accept("FROM")) {
				nodes.add(from());
			}
			if (accept("WHERE")) {
				nodes.add(conditions(element("where")));
			}
			if (peek().is("GROUP")) {
				next();
				expect("BY");
				nodes.add(list(element("groupby"), false, false));
			}
			if (accept("HAVING")) {
				nodes.add(conditions(element("having")));
			}
			if (peek().is("ORDER")) {
				nodes.add(orderBy());
			}
			return nodes;
		}

		private XNode orderBy() {
			expect("ORDER");
			expect("BY");
			XNode orderBy = element("orderby");
			do {
				if (orderBy.firstChild() != null) {
					orderBy.appendChild(element("coma"));
				}
				XNode item = expression();
				if (peek().is("ASC") || peek().is("DESC")) {
					XNode direction = element(next().text.toLowerCase(Locale.ROOT));
					direction.appendChild(item);
					item = direction;
				}
				orderBy.appendChild(item);
			} while (accept(","));
			return orderBy;
		}

		/** Comma separated expressions (with aliases if allowed) into the parent */
		private XNode list(XNode parent, boolean aliases, boolean star) {
			do {
				if (parent.firstChild() != null) {
					parent.appendChild(element("coma"));
				}
				// Only a bare "*"; "t.*" is a word token read as an expression.
				if (star && peek().is("*")) {
					next();
					parent.appendChild(text("*"));
					continue;
				}
				parent.appendChild(expression());
				if (aliases) {
					alias(parent);
				}
			} while (accept(","));
			return parent;
		}

		/** Optional [AS] alias, appended to the parent */
		private void alias(XNode parent) {
			boolean as = accept("AS");
			// An alias is an undotted word, or a string after AS. Keywords are never aliases, so
			// the FROM after a field is not taken. AS with nothing usable is an error.
			if (peek().type == Type.WORD && !peek().text.contains(".") || as && peek().type == Type.STRING) {
				parent.appendChild(element("alias")).appendChild(text(next().text));
			} else if (as) {
				throw error("an alias");
			}
		}

		/* From */

		private XNode from() {
			XNode from = element("from");
			tableReference(from);
			while (true) {
				if (accept(",")) {
					from.appendChild(element("coma"));
					tableReference(from);
				} else if (peek().is("JOIN") || peek().is("INNER") || peek().is("LEFT") || peek().is("RIGHT")
						|| peek().is("FULL") || peek().is("CROSS")) {
					StringBuilder joinName = new StringBuilder();
					// Builds the element name from the modifiers, e.g. LEFT OUTER JOIN gives
					// "leftouterjoin" and plain JOIN gives "join".
					while (!peek().is("JOIN")) {
						if (!(peek().is("INNER") || peek().is("LEFT") || peek().is("RIGHT") || peek().is("FULL")
								|| peek().is("CROSS") || peek().is("OUTER"))) {
							throw error("JOIN");
						}
						joinName.append(next().text.toLowerCase(Locale.ROOT));
					}
					next();
					XNode join = from.appendChild(element(joinName.append("join").toString()));
					tableReference(join);
					// Every join but a cross join needs ON.
					if (!join.name().equals("crossjoin")) {
						expect("ON");
						join.appendChild(conditions(element("on")));
					}
				} else {
					return from;
				}
			}
		}

		private void tableReference(XNode parent) {
			// A "(" is a derived table only if a query follows; otherwise a table name is
			// required.
			if (peek().is("(") && startsQuery(1)) {
				next();
				XNode derived = parent.appendChild(element("derivedtable"));
				query(derived);
				expect(")");
			} else {
				parent.appendChild(text(name("a table name")));
			}
			alias(parent);
		}

		/* Conditions */

		/** A sequence of operands separated by AND/OR into the parent */
		private XNode conditions(XNode parent) {
			while (true) {
				// A NOT before EXISTS is left to predicate, which makes it notexists.
				while (peek().is("NOT") && !peek(1).is("EXISTS")) {
					next();
					parent.appendChild(element("not"));
				}
				parent.appendChild(conditionOperand());
				if (!peek().is("AND") && !peek().is("OR")) {
					return parent;
				}
				parent.appendChild(element(next().text.toLowerCase(Locale.ROOT)));
			}
		}

		private XNode conditionOperand() {
			if (peek().is("(") && !startsQuery(1)) {
				int saved = pos;
				try {
					next();
					// Tries a grouped condition first. Position is restored if it fails or if an
					// operator follows, e.g. "(a+b) > 1". Nodes built on the failed try are
					// discarded.
					XNode paren = conditions(element("paren"));
					expect(")");
					if (!continuesExpression(peek())) {
						return paren;
					}
				} catch (QueryException e) {
					// not a grouped condition: read as an expression
				}
				pos = saved;
			}
			return predicate();
		}

		private boolean continuesExpression(Token t) {
			// NOT continues the expression only before IN, LIKE or BETWEEN.
			return t.type == Type.SYMBOL && !t.is(")") && !t.is(",") || t.is("IS") || t.is("IN") || t.is("LIKE")
					|| t.is("BETWEEN") || t.is("NOT") && (peek(1).is("IN") || peek(1).is("LIKE") || peek(1).is("BETWEEN"));
		}

		private XNode predicate() {
			XNode cond = element("cond");
			if (peek().is("EXISTS") || peek().is("NOT") && peek(1).is("EXISTS")) {
				XNode exists = element(accept("NOT") ? "notexists" : "exists");
				// Consumes EXISTS after the optional NOT.
				next();
				cond.appendChild(subquery(exists));
				return cond;
			}
			cond.appendChild(expression());
			Token t = peek();
			String op = relational(t);
			if (op != null) {
				next();
				cond.appendChild(element(op));
				cond.appendChild(expression());
			} else if (t.is("IS")) {
				next();
				cond.appendChild(element(accept("NOT") ? "isnotnull" : "isnull"));
				expect("NULL");
			} else if (t.is("NOT") || t.is("LIKE") || t.is("BETWEEN") || t.is("IN")) {
				String not = accept("NOT") ? "not" : "";
				if (accept("LIKE")) {
					cond.appendChild(element(not + "like"));
					cond.appendChild(expression());
				} else if (accept("BETWEEN")) {
					cond.appendChild(element(not + "between"));
					cond.appendChild(expression());
					// The AND of BETWEEN is consumed here, so it is not read as a logical AND.
					expect("AND");
					cond.appendChild(element("betweenand"));
					cond.appendChild(expression());
				} else if (accept("IN")) {
					XNode in = element(not + "in");
					// Looks past the "(" to tell "IN (SELECT" from a value list.
					if (startsQuery(1)) {
						subquery(in);
					} else {
						expect("(");
						list(in, false, false);
						expect(")");
					}
					cond.appendChild(in);
				} else {
					throw error("LIKE, BETWEEN or IN");
				}
			}
			// A cond may hold just an expression with no operator.
			return cond;
		}

		private String relational(Token t) {
			if (t.type != Type.SYMBOL) {
				return null;
			}
			switch (t.text) {
			case "=":
				return "eq";
			case "<>":
			case "!=":
				return "ne";
			case "<":
				return "lt";
			case "<=":
				return "le";
			case ">":
				return "gt";
			case ">=":
				return "ge";
			default:
				return null;
			}
		}

		/** ( query ) into the given element */
		private XNode subquery(XNode element) {
			expect("(");
			query(element);
			expect(")");
			return element;
		}

		/* Expressions */

		private String arithmetic(Token t) {
			if (t.type != Type.SYMBOL) {
				return null;
			}
			switch (t.text) {
			case "+":
				return "plus";
			case "-":
				return "minus";
			case "*":
				return "mult";
			case "/":
				return "div";
			case "%":
				return "mod";
			case "||":
				return "concat";
			default:
				return null;
			}
		}

		/** An expression: one node, an expr element if it has several terms */
		private XNode expression() {
			List<XNode> parts = new ArrayList<>();
			while (true) {
				Token t = peek();
				if ((t.is("-") || t.is("+")) && peek(1).type == Type.NUMBER) {
					next();
					// A sign before a number folds into the literal: "-5" stays, "+5" becomes "5".
					parts.add(text((t.text.equals("-") ? "-" : "") + next().text));
				} else {
					if (t.is("-") || t.is("+")) {
						// Any other leading sign becomes an operator element, e.g. "-x" gives
						// expr(minus, x).
						parts.add(element(arithmetic(next())));
					}
					parts.add(term());
				}
				String op = arithmetic(peek());
				if (op == null) {
					break;
				}
				next();
				parts.add(element(op));
			}
			// A single term is returned unwrapped.
			if (parts.size() == 1) {
				return parts.get(0);
			}
			XNode expr = element("expr");
			append(expr, parts);
			return expr;
		}

		private XNode term() {
			Token t = peek();
			switch (t.type) {
			case NUMBER:
			case STRING:
			case PARAM:
				return text(next().text);
			case WORD:
				next();
				if (peek().is("(")) {
					return function(t.text);
				}
				if (peek().type == Type.STRING && Arrays.asList("DATE", "TIME", "TIMESTAMP").contains(t.text.toUpperCase(Locale.ROOT))) {
					// Typed literal such as DATE 'x', kept as one text node.
					return text(t.text + " " + next().text); // typed literal
				}
				// A dotted name becomes a composite (see CompositeColumn).
				if (t.text.contains(".")) {
					XNode composite = element("composite");
					composite.appendChild(text(t.text));
					return composite;
				}
				return text(t.text);
			case KEYWORD:
				if (t.is("NULL")) {
					return text(next().text);
				}
				if (t.is("CASE")) {
					return caseExpression();
				}
				// LEFT and RIGHT are join keywords but act as functions when followed by "(".
				if ((t.is("LEFT") || t.is("RIGHT")) && peek(1).is("(")) {
					next();
					return function(t.text);
				}
				throw error("an expression");
			default:
				if (t.is("(")) {
					// A parenthesized query is a scalar subquery (par); anything else is a paren
					// holding one expression.
					if (startsQuery(1)) {
						return subquery(element("par"));
					}
					next();
					XNode paren = element("paren");
					paren.appendChild(expression());
					expect(")");
					return paren;
				}
				throw error("an expression");
			}
		}

		private XNode function(String name) {
			expect("(");
			String lower = name.toLowerCase(Locale.ROOT);
			if (Arrays.asList(AGGREGATES).contains(lower)) {
				if (lower.equals("count") && accept("*")) {
					expect(")");
					// count(*) has no argument node.
					return element("countx");
				}
				if (accept("DISTINCT")) {
					// The suffix is what Keyword.isAggregateDistinctFunction checks.
					lower += "distinct";
				} else {
					accept("ALL");
				}
				XNode aggregate = element(lower);
				aggregate.appendChild(expression());
				expect(")");
				return aggregate;
			}
			XNode function = element("function");
			function.appendChild(text(name));
			XNode args = function.appendChild(element("args"));
			if (!accept(")")) {
				do {
					if (args.firstChild() != null) {
						args.appendChild(element("coma"));
					}
					args.appendChild(expression());
					if (accept("AS")) { // CAST(x AS type)
						args.appendChild(element("as"));
						args.appendChild(element("datatype")).appendChild(text(dataType()));
					}
				} while (accept(","));
				expect(")");
			}
			return function;
		}

		private String dataType() {
			StringBuilder type = new StringBuilder(name("a data type"));
			// Multi-word types, e.g. "double precision".
			while (peek().type == Type.WORD) {
				type.append(' ').append(next().text);
			}
			if (accept("(")) {
				type.append('(');
				do {
					// Commas go between sizes only, e.g. "decimal(10,2)".
					if (type.charAt(type.length() - 1) != '(') {
						type.append(',');
					}
					if (peek().type != Type.NUMBER) {
						throw error("a number");
					}
					type.append(next().text);
				} while (accept(","));
				expect(")");
				type.append(')');
			}
			return type.toString();
		}

		private XNode caseExpression() {
			expect("CASE");
			XNode caseNode = element("case");
			// A simple CASE has an operand before its first WHEN.
			if (!peek().is("WHEN")) {
				caseNode.appendChild(expression());
			}
			do {
				expect("WHEN");
				caseNode.appendChild(conditions(element("when")));
				expect("THEN");
				caseNode.appendChild(element("then")).appendChild(expression());
			} while (peek().is("WHEN"));
			if (accept("ELSE")) {
				caseNode.appendChild(element("else")).appendChild(expression());
			}
			expect("END");
			return caseNode;
		}
	}
}
