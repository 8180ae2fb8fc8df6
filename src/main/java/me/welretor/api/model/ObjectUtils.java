/*
 * Null-tolerant equality checks used by the model classes' equals methods: two nulls match, a
 * single null never matches, and the String and Date overloads loosen the match for text and
 * timestamps.
 */
package me.welretor.api.model;

import java.util.Date;

public class ObjectUtils {

	public static boolean isEqual(Object one, Object two) {
		boolean result = false;
		if(one == null) {
			result = two == null ? true : false;
		}
		else {
			result = two != null ? one.equals(two) : false;
		}
		return result;
	}
	
	public static boolean isEqual(String one, String two) {
		boolean result = true;
		if(one == null) {
			result = two == null ? true : false;
		}
		else {
			if(two == null) {
				result = false;
			}
			else if(one.compareTo(two) != 0) {
				// Reached only when the raw strings differ; newlines are removed before the second
				// comparison, so "a\nb" and "ab" count as equal.
				if(one.replace("\n", "").replace("\t", "\t").compareTo(two.replace("\n", "").replace("\t", "\t")) != 0) {
					result = false;
				}
			}
		}
		return result;
	}
	
	public static boolean isEqual(Date one, Date two) {
		boolean result = true;
		if(one == null) {
			result = two == null ? true : false;
		}
		else {
			if(two == null) {
				result = false;
			}
			// dates within one hour of each other count as equal
			else if(Math.abs(one.getTime() - two.getTime()) > 3600000L) {
				result = false;
			}
		}
		return result;
	}
}
