package com.beldetia.os;

/**
 * Static facade over one shared SuConsoleImpl. Each read or write calls canRun first, which spawns
 * su on first use.
 */
public class SuConsole {
	private static final String TAG = "SuConsole";
	protected static SuConsoleImpl sImpl = new SuConsoleImpl();
	
	/**
	 * Whether commands can be executed as root.
	 */
	public static boolean canRun() {
		return
				sImpl.canRun();
	}
	/**
	 * write line to console, should call canRun() before call writeLine()/readLine().
	 */
	public static void writeLine(String line) {
		if(!sImpl.canRun())
			return;
		sImpl.writeLine(line);
	}
	
	/**
	 * read line from console, should call canRun() before call writeLine()/readLine().
	 */
	public static String readLine() {
		if(!sImpl.canRun())
			return "";
		return sImpl.readLine();
	}
	
	/**
	 * Exit API, free resource.
	 */
	public static void exit() {
		sImpl.exit();
	}
}
