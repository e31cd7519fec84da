package in2test.sql.runner;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.xml.XIterator;

import in2test.util.Str;

/**
 * 
 * Container for rules xml (mutants or fpc rules) with its summary, sql, parsedsql and error sections.
 */
public class SQLRuleXml extends ContainerXml {
	protected XNode rRoot=null;
	protected XNode sRoot=null;
	protected int rType=RuleType.UNKNOWN;
	protected String elementName="";
	protected static final String SUMMARY_NAME="summary";
	protected String sql="";
	protected String parsedsql="";
	protected String error="";
	
	 protected class RuleType {
		public static final int UNKNOWN=-1;
		public static final int MUTATION=1;
		public static final int FULLPREDICATE=2;
	}
	
	/**
	 * Creates a SQL rule results instance held using the given XNode. Note that
	 * the given XNode instance is used as is, making no copies.
	 * @param xn Xnode in which this object is based.
	 */
	public SQLRuleXml(XNode xn) {
		// An empty version string is passed, so a version section is added only if missing, with
		// no text.
		super(xn, "", false);
		initializeRuleXml();
	}
	
	/**
	 * Creates a new SQL rule instance from the given XML source and adds version section at first position only if doesn't exist.
	 * @param str XML structured
	 */
	public SQLRuleXml(String str) {
		super(str, "", false);
		initializeRuleXml();
	}
	
	private void initializeRuleXml() {
		// Only the root's children are scanned; if a section name repeats, the later one
		// overwrites what was stored from the earlier one.
		XIterator xi=new XIterator(mainRoot);
		while (xi.hasNext()) {
			String sectionName=xi.getNode().name();
			if (sectionName.equals(SUMMARY_NAME)) sRoot=xi.getNode();
			else
			if (sectionName.equals("mutants")) {
				rType=RuleType.MUTATION;
				rRoot=xi.getNode();
				elementName="mutant";
			}
			else
			if (sectionName.equals("fpcrules")) {
				rType=RuleType.FULLPREDICATE;
				rRoot=xi.getNode();
				elementName="fpcrule";
			}
			else
			if (sectionName.equals("sql")) sql=xi.getNode().innerText();
			else
			if (sectionName.equals("parsedsql")) parsedsql=xi.getNode().innerText();
			else
			if (sectionName.equals("error")) error=xi.getNode().innerText();
		}
	}
	
	/**
	 * Returns the XNode with rules section.
	 * @return	Node representing the rules section
	 */
	public XNode getRulesRoot() { return rRoot; }
	
	/**
	 * Returns xml iterator over the rules
	 */
	public XIterator getIterator() { return new XIterator(rRoot); }
	
	/**
	 * Returns sql request for the given rule.
	 * @param xi	iterator positioned at the rule
	 * @return	sql instructions or empty
	 */
	public String getSQL(XIterator xi) { return xi.getNode().getElementAtribute("sql"); }
	
	/**
	 * Returns summary section for rules
	 * @return	XNode summary section
	 */
	public XNode getSummarySection() { return getSection(SUMMARY_NAME); }

	/**
	 * Returns how many children rules exists in rules section. If no rule section is initialized, returns zero.
	 * @return rules count element
	 */
	public int getRuleCount() {
		XNode xRules= getRulesRoot();
		// Incorrect initialization
		if (xRules==null) return 0;
		// Only the rule elements count, not the text nodes that separate them
		return xRules.getChildren().size();
	}
	
	/*
	 * Returns percent coverage of rules.
	 * @return percent coverage or "#.#" if it can't be computed
	 */
	public String getPercentCoverage() {
		XNode summary=getSummarySection();
		String percent="#.#";
		if (summary != null) 
			percent=ratio(summary.getAttribute("dead"), summary.getAttribute("count"), 100, 100, "#.#", false);
		return percent;
	}

	/**
	 * Normalizes local presentation of numeric values changing comma decimal separator for period decimal separator
	 * and removing surrounding spaces.
	 * @param s	String in format using comma or dot as decimal separator.
	 * @return	String with dot decimal separator, e.g. as expected for parameters in SQL commands.
	 */
	public static String getNormalizedDecimalString(String s) {
		String sn=s;
		if (s==null) throw new RuntimeException("Str.getNormalizedDecimalString: String representing a decimal number can't be empty");
		if ("".equals(s.trim())) throw new RuntimeException("Str.getNormalizedDecimalString: String representing a decimal number can't be empty");
		// A comma becomes a period, so "3,5" and "3.5" both yield "3.5".
		sn=sn.trim().replace(',', '.');
		int dotCount=0;
		for (int i=0; i<sn.length() ; i++) { if ( ".".equals(sn.substring(i, i+1)) ) dotCount++; }
		// After the replacement, text such as "1,234.5" holds two periods and is rejected.
		if (dotCount > 1) throw new RuntimeException("Num.stringToDouble: Only a decimal separator is allowed in a number: "+ sn);
		return sn;
	}

	/**
	 * Returns numerator/denominator ratio multiplied by precision and rounded to 1/scale.
	 * Returns errorValue for zero denominator or numeric parsing exceptions.
	 * @param numeratorString string numerator value
	 * @param  denominatorString string denominator
	 * @param precision factor by which multiply the numerator before ratio
	 * @param scale rounding factor of the result
	 * @param inverted used to get ratio of (denominator-numerator)
	 * @param errorValue returned string on error
	 * @return numerator/denominator ratio expressed in decimal format with text representation
	 */
	protected String ratio(String numeratorString, String denominatorString, int precision, int scale, String errorValue, boolean inverted){
		return Str.ratio(numeratorString, denominatorString, precision, scale, errorValue, inverted);
	}

	@Override
	public void close() { 
		super.close();
		rRoot=null;
		sRoot=null;
		sql=""; parsedsql=""; error="";
	}
}
