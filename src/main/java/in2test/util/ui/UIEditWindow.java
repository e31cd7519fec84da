package in2test.util.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reusable UI window for editing text content
 */
public class UIEditWindow extends JPanel implements ActionListener {
	private static final long serialVersionUID = 8453972872495728524L;
	/**
	 * Logger of this class
	 */
	public static final Logger log=LoggerFactory.getLogger(UIEditWindow.class);
	private JFrame frame;
	private JTextComponent txtContainer;
	
	/**
	 * Create a window where the textValue specified is editable, using a TextArea
	 */
	public UIEditWindow(int rows,int columns, String title,String textValue){
		//Create and set up the window.
		JFrame.setDefaultLookAndFeelDecorated(true);
		// The decoration setting made just before applies only to frames created after it, so this
		// construction must stay after that call.
		frame = new JFrame(title);
        // Closing disposes only this window and does not end the application.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
        //Create and set up the content pane.
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		// getTextComponent is overridable and is called during construction, so an override must
		// depend only on its argument.
		txtContainer = getTextComponent(textValue);
		JScrollPane spContainer = new JScrollPane(txtContainer);
		// Sizes at roughly 10 pixels per row and column, e.g. 20 rows and 60 columns give 600x200.
		spContainer.setPreferredSize(new Dimension(columns*10,rows*10));
		this.add(spContainer);

		//Buttons
		Box buttonBox = Box.createHorizontalBox();
		JButton btn= new JButton("Save to a File");
		btn.setActionCommand("save");
		btn.addActionListener(this);
		buttonBox.add(btn);
		btn=new JButton("Exit");
		btn.setActionCommand("exit");
		btn.addActionListener(this); 
		buttonBox.add(btn);
		this.add(buttonBox);
		
		frame.setContentPane(this);
       
        //Display the window.
        frame.pack();
        frame.setVisible(true);
	}
	/**
	 * @return container of the text, depends on content type
	 */
	public JTextComponent getTextComponent(String textValue) {
		JTextArea container = new JTextArea(textValue);
		container.setLineWrap(true);container.setWrapStyleWord(true);
		return container;
	}

	/**
	 * ActionListener for this controller
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// These commands must match the ones set on the buttons in the constructor.
		if ("save".equals(e.getActionCommand())) {
			log.debug(txtContainer.getText());
			UIFil.write(txtContainer.getText(),this);
		}
		if ("exit".equals(e.getActionCommand())) {
			frame.dispose();
		}
	}
	
}
