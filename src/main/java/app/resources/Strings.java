/*
 * Declares a single public static final int, inlined by the compiler wherever it is read.
 */
package app.resources;

public final class Strings {
	public static final int string = 2131558489;
}
