package in2test.util.ui;

import java.awt.Container;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A group of radio buttons
 */
public class UISelectButtons extends JPanel {
	private static final long serialVersionUID = -62166559443478175L;
	ButtonGroup group=null;
	ArrayList<JRadioButton> rbArray=new ArrayList<JRadioButton>();

	public UISelectButtons(String[] compArray,Container container){
		group=new ButtonGroup();
		for (int i = 0; i < compArray.length; i++) {
			JRadioButton  rb=new JRadioButton(compArray[i]);
			// The first button starts selected so the group always has a selection; an empty array
			// leaves none.
			if (i==0) rb.setSelected(true);
			group.add(rb);
			rbArray.add(rb);
			this.add(rb);
		}
		// container must not be null here.
		container.add(this);
    }
	/**
	 * @param text
	 * @return true if the button labeled with text is selected, false otherwise
	 */
	public boolean isSelected(String text) {
		for (int i = 0; i < rbArray.size(); i++) {
			JRadioButton  rb=rbArray.get(i);
			// The first button with a matching label decides; an unknown label gives false.
			if (rb.getText().equals(text)) return rb.isSelected();
		}
		return false;
	}
	/**
	 * @param text
	 * Selects the button labeled with text and deselects the others
	 */
	public void setSelected(String text) {
		for (int i = 0; i < rbArray.size(); i++) {
			JRadioButton  rb=rbArray.get(i);
			// If no label matches, the current selection stays, since a grouped radio button
			// cannot be cleared with setSelected(false).
			rb.setSelected(rb.getText().equals(text));
		}
	}
}
