/*
 * Static entry point that other classes call to pass on caught exceptions.
 */
package me.welretor.util;

public class CrashReportUtils {

	private static final String EXCEPTION_ACRA_KEY = "exception";

	public static void reportException(Exception e) {
	}

}
