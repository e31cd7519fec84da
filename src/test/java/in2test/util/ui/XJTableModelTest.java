/*
 * Checks how XJTableModel orders columns and adds its total row when it loads rows from XML, one
 * attribute per column. The tests set the public startColumns field and read the etiquetas and
 * datos fields directly.
 */
package in2test.util.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import giis.portable.xml.tiny.XNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Columns and total row of the table model, as the windows load it.
 */
class XJTableModelTest {
	private static final XNode ROWS = new XNode("<rows><row a=\"x\" b=\"2\" c=\"y\" d=\"z\"/><row a=\"w\" b=\"1\" c=\"v\" d=\"u\"/></rows>");

	@Test
	void testStartColumnsGoFirstInTheirDataOrder() {
		XJTableModel model = new XJTableModel();
		// c and d come first, and the remaining attributes follow in their document order.
		model.startColumns = new ArrayList<>(List.of("c", "d"));
		model.loadResultSet(ROWS);
		assertEquals("[c, d, a, b]", model.etiquetas.toString());
	}

	@Test
	void testTotalRowIsLastAndOnlyOnce() {
		XJTableModel model = new XJTableModel();
		// After loading the same two rows twice, the b column totals 2 + 1 + 2 + 1 = 6, a is empty
		// in the total row, and that row appears once, at the end.
		model.addColumn("a", null, null);
		model.addColumn("b", 0, "int");
		model.loadResultSet(ROWS);
		model.loadResultSet(ROWS);
		assertEquals("[[x, 2], [w, 1], [x, 2], [w, 1], [, 6]]", model.datos.toString());
	}
}
