/*
 * Null-tolerant string checks, with null treated like an empty string.
 */
package app.common;

public class Strings {

	/**
	 * False for null and for "".
	 */
	public static boolean isNotEmpty(String value) {
		return value != null && value.length() > 0;
	}
}
