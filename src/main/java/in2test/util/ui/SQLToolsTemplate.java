package in2test.util.ui;

import in2test.application.common.SQLToolsConfig;
import in2test.util.In2testException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the windows of the SQL tools: the database schema part (connection, table list and
 * XML schema), the menu (File &gt; Exit, Help &gt; About), the status bar and the settings that
 * are kept between runs in a file of the user's home folder.
 * Subclasses place {@link #schSchemaAll} in their content and call {@link #initialize(Object)}
 * to build and show the frame.
 */
public class SQLToolsTemplate extends UIWindow {
	private static final long serialVersionUID = 7795309471245387614L;
	private static final Logger log=LoggerFactory.getLogger(SQLToolsTemplate.class);

	/** Action of the menu item File &gt; Exit */
	public static final String ACTION_EXIT="Exit";
	/** Action of the menu item Help &gt; About */
	public static final String ACTION_ABOUT="About";
	/**
	 * Used until a non-empty sqlrules.url is read from the settings.
	 */
	private static final String DEFAULT_SQLRULES_URL="http://localhost:8080/sqlrules";
	private static final String KEY_SQLRULES_URL="sqlrules.url";

	//Application data given to configureMain
	private static String appName="SQLTools";
	private static String appDescription="";
	private static String appOrg="";
	private static String productId="sqltools";
	private static String serviceDeskEmail="";
	/**
	 * Static, so the address read by one window is seen by all. getSqlRulesUrl may return the
	 * default before loadSettings runs.
	 */
	private static String sqlRulesUrl=DEFAULT_SQLRULES_URL;

	/**
	 * Key/value settings kept in an XML file named after the product id in the user's home folder,
	 * and the values that are only written to the error settings file beside it
	 */
	public static class Settings {
		private final File file;
		private final File errorFile;
		private final Properties values=new Properties();
		private final Properties errorValues=new Properties();

		/**
		 * Settings of the product, not read until {@link #load()}
		 */
		public Settings(String productId) {
			String home=System.getProperty("user.home");
			// Example: product id "sqltools" gives sqltools.settings.xml and
			// sqltools.error-settings.xml in the home folder.
			file=new File(home, productId+".settings.xml");
			errorFile=new File(home, productId+".error-settings.xml");
		}
		/**
		 * @return the value of the key, "" if it has none
		 */
		public String getString(String key) {
			return values.getProperty(key, "");
		}
		/**
		 * Sets the value of the key (null is stored as "")
		 */
		public void set(String key, String value) {
			// Properties rejects null values, so null is stored as "".
			values.setProperty(key, value==null ? "" : value);
		}
		/**
		 * Sets a value that is written only to the error settings file
		 */
		public void setForErrorSettings(String key, String value) {
			errorValues.setProperty(key, value==null ? "" : value);
		}
		/**
		 * Reads the settings file, if it exists
		 */
		public void load() {
			// No file means a first run, and the defaults stay.
			if (!file.exists())
				return;
			try (InputStream in=new FileInputStream(file)) {
				values.loadFromXML(in);
			} catch (IOException e) {
				// A read error is logged instead of thrown, so the window still opens.
				log.warn("Can't read the settings file "+file.getAbsolutePath()+", default settings are used", e);
			}
		}
		/**
		 * Writes the settings file
		 */
		public void save() {
			store(values, file);
		}
		/**
		 * Writes the settings and the error values to the error settings file; the error values are then cleared
		 */
		public void saveErrorSettings() {
			Properties all=new Properties();
			// The error values are put last, so for a key in both sets the error value is written.
			all.putAll(values);
			all.putAll(errorValues);
			store(all, errorFile);
			// Cleared so that the values of one error are not written again with the next.
			errorValues.clear();
		}
		/**
		 * @return full name of the settings file
		 */
		public String getFileName() {
			return file.getAbsolutePath();
		}
		/**
		 * @return full name of the error settings file
		 */
		public String getErrorFileName() {
			return errorFile.getAbsolutePath();
		}
		private void store(Properties props, File target) {
			try (OutputStream out=new FileOutputStream(target)) {
				// The header uses the static productId of the template, read at the time of
				// writing.
				props.storeToXML(out, "Settings of "+productId);
			} catch (IOException e) {
				// A write error is thrown unchecked; exit() still disposes the frame.
				throw new In2testException("SQLToolsTemplate.Settings","Can't write the settings file "+target.getAbsolutePath(), e);
			}
		}
	}

	/**
	 * Database connection parameters and a method to connect with them
	 */
	public static class ConnectionPanel extends JPanel {
		private static final long serialVersionUID = -2863304468453574706L;
		public UIInput inDriver=new UIInput("JDBC Driver:",new JTextField(25),0,"",0,null);
		public UIInput inUrl=new UIInput("URL:",new JTextField(25),0,"",0,null);
		public UIInput inUser=new UIInput("User:",new JTextField(25),0,"",0,null);
		public UIInput inPassword=new UIInput("Password:",new JPasswordField(25),0,"",0,null);
		public UIInput inCatalog=new UIInput("Catalog:",new JTextField(25),0,"",0,null);
		public UIInput inSchema=new UIInput("Schema:",new JTextField(25),0,"",0,null);

		/**
		 * Creates the panel with its fields empty
		 */
		public ConnectionPanel() {
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			new UIGroup("Database connection",new Container[]{inDriver,inUrl,inUser,inPassword,inCatalog,inSchema},this);
		}
		/**
		 * @return a new connection with the driver, url, user and password of this panel, to be closed by the caller
		 */
		public Connection getConnection() {
			try {
				// An empty driver skips loading the class.
				if (!inDriver.isEmpty())
					Class.forName(inDriver.getText());
				// Each call opens a new connection with the password as typed.
				return DriverManager.getConnection(inUrl.getText(), inUser.getText(), inPassword.getText());
			} catch (ClassNotFoundException e) {
				throw new In2testException("SQLToolsTemplate.ConnectionPanel","Can't find the JDBC driver "+inDriver.getText(), e);
			} catch (SQLException e) {
				throw new In2testException("SQLToolsTemplate.ConnectionPanel","Can't connect to "+inUrl.getText()+": "+e.getMessage(), e);
			}
		}
	}

	/**
	 * Settings of this window, loaded when the frame is built and saved when it is closed
	 */
	protected Settings settings=new Settings(productId);

	//Schema part
	public ConnectionPanel cp=new ConnectionPanel();
	public UIButton btnGenerateTableList=new UIButton("Generate Table List",this,null);
	public UIButton btnGenerateSchema=new UIButton("Generate XML Schema",this,null);
	/**
	 * Not used by the SQL tools, that hide it
	 */
	public UIButton btnGenerateJson=new UIButton("Generate JSON Schema",this,null);
	public UIGroup schButtons=new UIGroup("",new Container[]{btnGenerateTableList,btnGenerateSchema,btnGenerateJson},true,null);
	/**
	 * Table list, one name per line
	 */
	public UIInput inSource=new UIInput("Tables (one per line)",new JTextArea(6,12),-1,"",0,null);
	/**
	 * Schema of the tables of the table list
	 */
	public UIInput inXmlSchema=new UIInput("XML Schema",new JTextArea(6,40),-1,"",0,null);
	public UIGroupSplit schSplit=new UIGroupSplit("",inSource,inXmlSchema,true,null);
	public UIGroup schTables=new UIGroup("",new Container[]{schButtons,schSplit},false,null);
	/**
	 * The whole schema part, to be placed by the subclasses
	 */
	public UIGroup schSchemaAll=new UIGroup("Database schema",new Container[]{cp,schTables},true,null);

	/**
	 * Creates the components, the frame is built by {@link #initialize(Object)}
	 */
	public SQLToolsTemplate() {
		// The field initializers run before this body, and settings takes the static productId
		// then, so configureMain must be called before the window is created.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	}

	/**
	 * Stores the data of the application and reads the command line arguments:
	 * {@code -env development} or {@code -env production} (the default)
	 * @return true if the window can be opened, false if the arguments are wrong (the usage is printed)
	 */
	public static boolean configureMain(String app, String description, String org, String product, String email, String[] args) {
		appName=app;
		appDescription=description;
		appOrg=org;
		productId=product;
		serviceDeskEmail=email;
		boolean production=true;
		// Only exactly "-env development" or "-env production" is accepted, and no arguments means
		// production. Anything else prints the usage and leaves the environment unchanged,
		// although the application data above is already stored.
		if (args.length==2 && "-env".equals(args[0]) && ("development".equals(args[1]) || "production".equals(args[1]))) {
			production="production".equals(args[1]);
		} else if (args.length!=0) {
			System.out.println("Usage: "+app+" [-env development|production]\n"+description+" (production by default)");
			return false;
		}
		SQLToolsConfig.setProductionEnvironment(production);
		return true;
	}

	/**
	 * @return the address of the rules service (setting sqlrules.url, by default on this machine)
	 */
	public static String getSqlRulesUrl() {
		return sqlRulesUrl;
	}

	/**
	 * Builds and shows the frame: title, menu, this window and the status bar; then loads the settings.
	 * Closing the frame saves the settings.
	 * @param parent component to place the frame over, null to center it on the screen
	 */
	public void initialize(Object parent) {
		frame=new JFrame(appName+" - "+appDescription);
		// Closing must go through exit(), so that the settings are saved before the frame is
		// disposed.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		frame.setJMenuBar(getMenuBar());
		JPanel content=new JPanel(new BorderLayout());
		content.add(this, BorderLayout.CENTER);
		content.add(statusBar, BorderLayout.SOUTH);
		frame.setContentPane(content);
		// The settings are loaded before pack, so the packed size takes the loaded texts into
		// account.
		loadSettings();
		frame.pack();
		//taller than packed (the extra height goes to the tables), but within the screen
		Dimension screen=Toolkit.getDefaultToolkit().getScreenSize();
		// Example: packed at 700x500 on a 1920x1080 screen gives 700x800; on a 1366x768 screen,
		// 700x728.
		frame.setSize(Math.min(frame.getWidth(), screen.width), Math.min(Math.max(frame.getHeight(), 800), screen.height-40));
		// A parent that is not a Component centers the frame on the screen.
		frame.setLocationRelativeTo(parent instanceof Component ? (Component)parent : null);
		frame.setVisible(true);
	}

	/**
	 * Builds the menu: File &gt; Exit and Help &gt; About
	 */
	protected JMenuBar getMenuBar() {
		JMenuBar menuBar=new JMenuBar();
		appendToMenu("File",new String[]{ACTION_EXIT},menuBar,this);
		appendToMenu("Help",new String[]{ACTION_ABOUT},menuBar,this);
		return menuBar;
	}

	/**
	 * Adds items to a menu of the menu bar, creating the menu if it does not exist.
	 * In a menu with the Exit item, the new items go before it.
	 * @param menuName label of the menu
	 * @param items labels of the items, also their action commands
	 * @param menuBar menu bar
	 * @param listener receives the actions of the items
	 */
	protected void appendToMenu(String menuName, String[] items, JMenuBar menuBar, ActionListener listener) {
		JMenu menu=null;
		// If several menus have the same label, the last one gets the items.
		for (int i=0; i<menuBar.getMenuCount(); i++)
			if (menuBar.getMenu(i).getText().equals(menuName))
				menu=menuBar.getMenu(i);
		if (menu==null) {
			menu=new JMenu(menuName);
			menuBar.add(menu);
		}
		// By default the new items go at the end. If the menu has Exit, they go at its index
		// instead.
		int position=menu.getItemCount();
		for (int i=0; i<menu.getItemCount(); i++)
			if (menu.getItem(i)!=null && ACTION_EXIT.equals(menu.getItem(i).getActionCommand()))
				position=i;
		// Computed before inserting, because each insertion raises the item count.
		boolean beforeExit=position<menu.getItemCount();
		for (String item : items) {
			JMenuItem menuItem=new JMenuItem(item);
			menuItem.setActionCommand(item);
			menuItem.addActionListener(listener);
			// The position increases so the items keep the given order.
			menu.insert(menuItem, position++);
		}
		// A separator is placed between the new items and Exit.
		if (beforeExit)
			menu.insertSeparator(position);
	}

	/**
	 * Actions of the schema part and the menu
	 */
	@Override
	public void executeActions(String action) {
		// The button actions are checked first, then the menu actions. Unknown actions go to the
		// superclass.
		if (btnGenerateTableList.action().equals(action)) {
			setStatus("Generating Table List...");
			generateTableList();
			setStatus("Table List generated");
		} else if (btnGenerateSchema.action().equals(action)) {
			setStatus("Generating XML Schema...");
			generateSchema(true);
			setStatus("XML Schema generated");
		} else if (ACTION_EXIT.equals(action)) {
			exit();
		} else if (ACTION_ABOUT.equals(action)) {
			messageWindow("About "+appName, appName+" - "+appDescription+"\n"+appOrg+" "+productId+"\n"+SQLToolsConfig.getCredits());
		} else {
			super.executeActions(action);
		}
	}

	/**
	 * Puts the tables of the database in the table list, to be overridden; this one does nothing
	 */
	protected void generateTableList() {
		log.debug("generateTableList not implemented by this window");
	}

	/**
	 * Puts the schema of the tables of the table list in the XML schema, to be overridden; this one does nothing
	 * @param isFormated true to write the XML with one table or column per line
	 */
	protected void generateSchema(boolean isFormated) {
		log.debug("generateSchema not implemented by this window");
	}

	/**
	 * Reads the settings file and shows the connection (but the password) and the rules service address.
	 * Subclasses read their own keys after calling this.
	 */
	protected void loadSettings() {
		settings.load();
		cp.inDriver.setText(settings.getString("driver"));
		cp.inUrl.setText(settings.getString("url"));
		cp.inUser.setText(settings.getString("user"));
		cp.inCatalog.setText(settings.getString("catalog"));
		cp.inSchema.setText(settings.getString("schema"));
		// An empty setting keeps the current address, which is the default on first use.
		if (!settings.getString(KEY_SQLRULES_URL).equals(""))
			sqlRulesUrl=settings.getString(KEY_SQLRULES_URL);
	}

	/**
	 * Puts the connection (but the password) and the rules service address into the settings.
	 * Subclasses set their own keys after calling this; the file is written afterwards.
	 */
	protected void saveSettings() {
		settings.set("driver", cp.inDriver.getText());
		settings.set("url", cp.inUrl.getText());
		settings.set("user", cp.inUser.getText());
		settings.set("catalog", cp.inCatalog.getText());
		settings.set("schema", cp.inSchema.getText());
		// The password field is never written to the settings.
		settings.set(KEY_SQLRULES_URL, sqlRulesUrl);
	}

	/**
	 * Writes the current settings and the error values to the error settings file.
	 * Subclasses set their error values before calling this.
	 */
	@Override
	protected void saveErrorSettings() {
		// The screen values are copied into the settings first, so the error file has what was on
		// screen. The settings file itself is not written here.
		saveSettings();
		settings.saveErrorSettings();
	}

	/**
	 * @return where the error settings were saved and whom to send them to
	 */
	@Override
	protected String getErrorHelp() {
		return "\n\nThe settings at the time of the error have been saved in the file "+settings.getErrorFileName()
			+"\nIf you need help, send this file and a description of the problem to "+serviceDeskEmail;
	}

	/**
	 * Saves the settings and closes the frame
	 */
	private void exit() {
		try {
			// The settings are written before the frame goes, and the finally disposes it even if
			// writing throws.
			saveSettings();
			settings.save();
		} finally {
			if (frame!=null)
				frame.dispose();
		}
	}
}
