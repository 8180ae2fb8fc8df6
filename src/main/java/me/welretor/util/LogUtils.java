/*
 * Derives a log tag from a class's simple name, without its package.
 */
package me.welretor.util;

public class LogUtils {

	public static String getTag( Class clazz ) {
		return clazz.getSimpleName();
	}
}
