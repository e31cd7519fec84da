package in2test.application.common;

/**
 * Configuration shared by the SQL tools: environment (production or development) and credits
 */
public class SQLToolsConfig {
	/**
	 * These are static, so they are shared by every window in the JVM. configureMain sets the
	 * environment from the command line.
	 */
	private static boolean production=true;
	private static String institution="";
	private static String year="";
	private static String authors="";
	private static String acknowledgement="";

	/**
	 * Sets the credits shown in Help &gt; About
	 */
	public static void configureCredits(String institution, String year, String authors, String acknowledgement) {
		SQLToolsConfig.institution=institution;
		SQLToolsConfig.year=year;
		SQLToolsConfig.authors=authors;
		SQLToolsConfig.acknowledgement=acknowledgement;
	}

	/**
	 * @return the credits text, one item per line
	 */
	public static String getCredits() {
		// Values are joined as given, so a null field shows as "null".
		return "(c) "+year+" "+institution+"\nAuthors: "+authors+"\n"+acknowledgement;
	}

	/**
	 * @return true in production (the default), false in development
	 */
	public static boolean isProductionEnvironment() {
		return production;
	}

	/**
	 * @param isProduction true for production, false for development
	 */
	public static void setProductionEnvironment(boolean isProduction) {
		production=isProduction;
	}
}
