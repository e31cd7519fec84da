package in2test.util.ui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Layout of the components of a container that uses a SpringLayout as a grid
 */
public class SpringUtilities {

	/**
	 * Places the components of the parent in a grid of rows and columns (filled by rows), where each column
	 * is as wide as its widest component and each row as high as its highest one; the parent
	 * takes the size of the grid. Components beyond rows*cols are not placed.
	 * @param parent container whose layout is a SpringLayout
	 * @param rows number of rows
	 * @param cols number of columns
	 * @param initialX left margin
	 * @param initialY top margin
	 * @param xPad space between columns
	 * @param yPad space between rows
	 */
	public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad) {
		SpringLayout layout=(SpringLayout) parent.getLayout();
		// Components past rows*cols are left with the constraints they already had.
		int count=Math.min(parent.getComponentCount(), rows*cols);
		// Rows are recounted from the placed components, so empty trailing rows add no height. For
		// example, 5 components in a 3x3 grid give count=5 and rows=2. cols must be positive.
		rows=(count+cols-1)/cols;
		Spring x=Spring.constant(initialX);
		for (int c=0; c<cols; c++) {
			Spring width=Spring.constant(0);
			for (int r=0; r<rows; r++)
				if (r*cols+c<count)
					width=Spring.max(width, layout.getConstraints(parent.getComponent(r*cols+c)).getWidth());
			for (int r=0; r<rows; r++) {
				if (r*cols+c<count) {
					SpringLayout.Constraints cons=layout.getConstraints(parent.getComponent(r*cols+c));
					cons.setX(x);
					cons.setWidth(width);
				}
			}
			// A pad is added after the last column too, so the parent's east edge is initialX +
			// the column widths + cols*xPad.
			x=Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
		}
		Spring y=Spring.constant(initialY);
		for (int r=0; r<rows; r++) {
			Spring height=Spring.constant(0);
			// Filling is by rows, so only the last row can be partial, and the loop stops at
			// count.
			for (int c=0; c<cols && r*cols+c<count; c++)
				height=Spring.max(height, layout.getConstraints(parent.getComponent(r*cols+c)).getHeight());
			for (int c=0; c<cols && r*cols+c<count; c++) {
				SpringLayout.Constraints cons=layout.getConstraints(parent.getComponent(r*cols+c));
				cons.setY(y);
				cons.setHeight(height);
			}
			y=Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
		}
		// Binding the parent's south and east edges to the final springs makes the parent's
		// preferred size follow the grid.
		SpringLayout.Constraints parentCons=layout.getConstraints(parent);
		parentCons.setConstraint(SpringLayout.SOUTH, y);
		parentCons.setConstraint(SpringLayout.EAST, x);
	}
}
