package in2test.util.ui;

import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

/**
 * Container (grouping) for UI components that uses a border.
 * Set a label as a grouping rectangle with the specified label
 */
public class UIGroup extends JPanel {
	private static final long serialVersionUID = 3270886778437968162L;

	/**
	 * Create and add this group as grouping of components
	 * @param label for border of the group
	 * @param compArray container array to be added to this group 
	 * @param inABox, 0 for not using a box (default), 1 for horizontal box, -1 for vertical box
	 * @param inSpringLayout, true for using SpringLayout, only when inABox=0 
	 * @param container
	 */
	private UIGroup(String label,Container compArray[],int inABox,boolean inSpringLayout,Container container){
		// The sign of inABox selects the layout; with 0 and no SpringLayout, the JPanel default
		// layout stays.
		if (inABox>0) setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		else if (inABox<0) setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		else if (inSpringLayout) setLayout(new SpringLayout());

		// label must not be null; "" means no titled border.
		if (!label.equals("")) {
			setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createTitledBorder(label),
					BorderFactory.createEmptyBorder(2,2,2,2)));
		}
		for (int i = 0; i < compArray.length; i++) {
			// A UIInput is not added itself: its label and text, or its single box, become direct
			// children so this layout arranges them.
			if (compArray[i] instanceof UIInput) {
				UIInput comp=(UIInput) compArray[i];
				for (int j=0;j<comp.getComponents().length;j++) this.add(comp.getComponents()[j]);
			}
			else this.add(compArray[i]);
		}
		if (container!=null) container.add(this);
	}
	/**
	 * Using SpringUtilities by default.
	 * Use another constructor for a horizontal layout 
	 */
	public UIGroup(String label,Container compArray[], Container container){
		this(label,compArray,0,true,container);
		// Rows are compArray.length with 2 columns, so each entry must add exactly two children,
		// e.g. 3 UIInputs with inABox 0 give 6 children.
		SpringUtilities.makeCompactGrid(this,compArray.length, 2, 3, 3, 1, 1);
	}
	/**
	 * @param horizontalBox true for horizontal layout, false for vertical 
	 */
	public UIGroup(String label,Container compArray[], boolean horizontalBox, Container container){
		this(label,compArray,horizontalBox?1:-1,false,container);
	}
	/**
	 * Set the label for this box, if not empty
	 * @param label
	 */
	public void setLabel(String label) {
		// An empty label leaves any existing border unchanged.
		if (!label.equals("")) {
			setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createTitledBorder(label),
					BorderFactory.createEmptyBorder(2,2,2,2)));
		}
	}
}
