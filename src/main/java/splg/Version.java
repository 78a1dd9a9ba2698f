/*
 * Reads the first line of the classpath resource /version.txt as the version string, falling back
 * to "---" when the resource is missing, empty or unreadable; the numeric getters split that
 * string on dots and return 0 for the fallback.
 */
package splg;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

public class Version {
	// Get version string in the form [major].[minor].[build]
	public static String get() {
		try {
			InputStream stream = Version.class.getResourceAsStream("/version.txt");
			if (stream == null) return "---";
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"))) {
				String version = reader.readLine();
				return version != null ? version : "---";
			}
		} catch (Exception e) {
			return "---";
		}
	}
	
	public static int getMajor() {
		return getPart(0);
	}
	
	public static int getMinor() {
		return getPart(1);
	}
	
	public static int getBuild() {
		return getPart(2);
	}
	
	private static int getPart(int part) {
		if (part < 0 || part > 2) throw new IllegalStateException("part must be between 0 and 2");
		String version = get();
		if (version.equals("---")) return 0;
		// Pattern.quote is needed because split takes a regex in which a bare dot matches any
		// character; "3.14.2" gives 14 for part 1, and a string with fewer parts throws.
		return Integer.parseInt(version.split(Pattern.quote("."))[part]);
	}
}
