/*
 * Detects the operating system once and resolves the temp and data directories from system
 * properties, falling back to the user's home. Other classes read the resulting static fields,
 * such as isWindows, so init must run first.
 */
package md.gov.stisc;

import java.io.File;

public final class Single {
	public static boolean isWindows = false;
	public static boolean isLinux = false;
	public static boolean isMac = false;

	public static String appDataDirectory;
	public static String appTempDir;

	private Single() {
	}

	/**
	 * detects the operating system and sets the directories from the system properties, printing them to stderr
	 */
	public static void init() {
		System.err.println("version=" + SetupVersion.localVersion);
		System.err.println("localTimestamp=" + SetupVersion.localTimeStamp);
		System.err.println("arch=" + System.getProperty("os.arch"));
		System.err.println("os.ver=" + System.getProperty("os.version"));

		String os = System.getProperty("os.name");
		System.err.println("os=" + os);
		String userHomeDir = System.getProperty("user.home");
		System.err.println("userHomeDir=" + userHomeDir);

		if (os != null && !os.isEmpty()) {
			os = os.toLowerCase();

			// Prefix checks on the lowercased name; a name matching none, such as "freebsd",
			// leaves all three flags false.
			if (os.startsWith("windows")) {
				isWindows = true;
			} else if (os.startsWith("linux")) {
				isLinux = true;
			} else if (os.startsWith("mac")) {
				isMac = true;
			}
		}

		appTempDir = System.getProperty("MoldSign.TempDir");
		if (appTempDir == null || appTempDir.isEmpty()) {
			appTempDir = userHomeDir;
		}
		System.err.println("appTempDir=" + appTempDir);

		appDataDirectory = System.getProperty("MoldSign.DataDir");
		if (appDataDirectory == null || appDataDirectory.isEmpty()) {
			appDataDirectory = userHomeDir;
		}
		// The subfolder is appended in both cases: with no property and home "/home/u" the result
		// is "/home/u/Server".
		appDataDirectory += File.separator + "Server";
		System.err.println("appDataDirectory=" + appDataDirectory);
	}
}
