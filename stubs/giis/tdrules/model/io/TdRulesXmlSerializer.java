// Stand-in for the maker's model serializers (giis.tdrules.model.io): rules and mutants to the XML that SQLRuleXml reads.
package giis.tdrules.model.io;

import giis.portable.xml.tiny.XNodeAbstract;
import giis.tdrules.openapi.model.TdRule;
import giis.tdrules.openapi.model.TdRules;

/**
 * Writes rules as XML: root sqlfpc (or sqlmutation) with children sql, parsedsql, error (only
 * when there is one) and fpcrules (or mutants) holding one fpcrule (or mutant) per rule. No
 * blank text is written between elements.
 */
public class TdRulesXmlSerializer {

	/** Returns the XML of the rules */
	public String serialize(TdRules rules) {
		boolean mutation = "mutation".equals(rules.getRulesClass());
		String root = mutation ? "sqlmutation" : "sqlfpc";
		String ruleName = mutation ? "mutant" : "fpcrule";
		StringBuilder sb = new StringBuilder();
		sb.append("<").append(root).append(">");
		element(sb, "sql", rules.getQuery());
		element(sb, "parsedsql", rules.getParsedQuery());
		if (!"".equals(rules.getError()))
			element(sb, "error", rules.getError());
		sb.append(mutation ? "<mutants>" : "<fpcrules>");
		for (TdRule rule : rules.getRules()) {
			sb.append("<").append(ruleName).append(">");
			element(sb, "id", rule.getId());
			element(sb, "category", rule.getCategory());
			element(sb, "type", rule.getMaintype());
			element(sb, "subtype", rule.getSubtype());
			element(sb, "location", rule.getLocation());
			element(sb, "sql", rule.getQuery());
			element(sb, "description", rule.getDescription());
			sb.append("</").append(ruleName).append(">");
		}
		sb.append(mutation ? "</mutants>" : "</fpcrules>");
		sb.append("</").append(root).append(">");
		return sb.toString();
	}

	private void element(StringBuilder sb, String name, String text) {
		sb.append("<").append(name).append(">").append(XNodeAbstract.encodeText(text == null ? "" : text))
				.append("</").append(name).append(">");
	}
}
