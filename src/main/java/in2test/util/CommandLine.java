package in2test.util;

/**
 * Simple Command line parser
 * */

public class CommandLine {

		/**
		 * Obtain the value associated to a given parameter name
		 *
		 * @param args
		 * 			String array containing the parameters to parse
		 * @param name
		 * 			Parameter name to search for
		 * @return value of the parameter with the given name
		 */
		public static String getParameter(String[] args,String name) {
			// Matched case-insensitively with a leading dash, e.g. "IN" matches "-in".
			name = "-" + name.toLowerCase();
			for(int i = 0; i < args.length; i++) {
				if(args[i].length() > 0 && args[i].equalsIgnoreCase(name)) {
					// Gives "" when the flag is last or followed by another flag, and null when
					// the flag is absent; {"-in","a.txt"} gives "a.txt".
					if(i==args.length-1)
						return "";
					else if (args[i+1].startsWith("-"))
						return "";
					else
						return args[i+1];
				}
			}
			return null;
		}

}
