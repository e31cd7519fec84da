package in2test.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Obtain property values from a properties file, optionally with a prefix
 * */
public class PropertiesExt {

	 Properties prop;
	 String propFile="";
	 String prefix="";

	 /**
	  * Load the properties file
	  * @param propFileName properties file name
	  */
	 public PropertiesExt(String propFileName) {
		 this.prop=new Properties();
		 this.propFile=propFileName;
		 // The trimmed name is used to open the file, but the untrimmed name is kept for
		 // messages.
		 try (FileInputStream in=new FileInputStream(propFileName.trim())) {
			 prop.load(in);
		 } catch(IOException ex) {
			 Log.error("in2test.util.Properties: Error reading properties file " + propFileName,ex);
			 // The IOException, including a missing file, is logged but not attached as the cause.
			 throw new In2testException("in2test.util.Properties","Error reading properties file " + propFileName);
		 }
	 }

	 public PropertiesExt(String propFileName, String propPrefix) {
		 this(propFileName);
		 this.prefix=propPrefix.trim();
	 }

	/**
	* Get property
	* Throws exception if not found
	*
	* @param propName Property name
	* @return value
	*/
	public String getProperty(String propName) {
		String propToSearch=propName.trim();
		 // The prefix is joined with no separator: prefix "db." and "url" look up "db.url".
		 if (!"".equals(prefix)) propToSearch=prefix+propToSearch;
		 String propValue=prop.getProperty(propToSearch);
		 // A missing property throws rather than returning null; surrounding blanks are trimmed
		 // from values.
		 if (null==propValue) throw new In2testException("Properties.get","Can't find property " + propToSearch + " in file " + propFile);
		 propValue=propValue.trim();
		 return propValue;
	 }

}  // class
