/*
 * Declares a single public static final int, inlined by the compiler wherever it is read.
 */
package app.resources;

public final class Ids {
	public static final int id = 2131230987;
}
