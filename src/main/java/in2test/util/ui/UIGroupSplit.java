package in2test.util.ui;

import in2test.util.In2testException;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * Container (grouping) for UI components that uses a border
 */
public class UIGroupSplit extends JPanel {
	private static final long serialVersionUID = 5472699838150281148L;
	/**
	 * Internal split pane used by the constructor
	 */
	public JSplitPane splitPane=null;

    /**
     * Create and add a container with two containers in a horizontal/vertical group with a movable splitter
     * @param label for border of the group, "" for none
     * @param comp1 box to be added to this group, can be an UIInput with only one component
     * @param comp2 box to be added to this group, can be an UIInput with only one component
     * @param horizontalBox, true for horizontal split, false for vertical split 
     * @param container
     */
    public UIGroupSplit(String label, Container comp1, Container comp2,boolean horizontalBox,Container container){
        super();
		// A single X_AXIS box holds only the split pane.
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		// A UIInput is never displayed itself; only its single inner component is used, so an
		// input built with inABox 0, with a label and text, is rejected.
		if (comp1 instanceof UIInput) {
			UIInput ui1=(UIInput) comp1;
			if (ui1.getComponents().length>1) throw new In2testException("UIGroupSplit.new","UIInput 1 should have all inner compoments enclosed in a box");
			comp1=ui1.getComponents()[0];
		}
		if (comp2 instanceof UIInput) {
			UIInput ui2=(UIInput) comp2;
			if (ui2.getComponents().length>1) throw new In2testException("UIGroupSplit.new","UIInput 2 should have all inner compoments enclosed in a box");
			comp2=ui2.getComponents()[0];
		}
		
		if (horizontalBox) splitPane=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,comp1, comp2);
        else splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,comp1, comp2);
        splitPane.setOneTouchExpandable(true);
        // With weight 0, all extra space on resize goes to the right or bottom component.
        splitPane.setResizeWeight(0.0); //left is fixed size
		// The 60x60 minimum limits how far the divider can be dragged.
		comp1.setMinimumSize(new Dimension(60,60));
		comp2.setMinimumSize(new Dimension(60,60));
		
        // label must not be null; "" means no border.
        if (!label.equals("")) {
	        setBorder(BorderFactory.createCompoundBorder(
	        		BorderFactory.createTitledBorder(label),
	        		BorderFactory.createEmptyBorder(2,2,2,2)));
        }
		
		this.add(splitPane);
		if (container!=null) container.add(this);
    }

}
