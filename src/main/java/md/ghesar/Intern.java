package md.ghesar;

/// flags set from the outside and read by the inner workings
public final class Intern {

	/**
	 * Mutable statics; the initial values hold until a caller changes them.
	 */
	public static boolean useClassicSystemTray = false;

	public static boolean resetOnSlotListRefresh = true;
}
