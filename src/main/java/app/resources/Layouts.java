/*
 * Declares a single public static final int, inlined by the compiler wherever it is read.
 */
package app.resources;

public final class Layouts {
	public static final int layout = 2131427402;
}
