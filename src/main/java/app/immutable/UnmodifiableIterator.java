/*
 * Base for this package's read-only iterators; its package-private constructor limits subclasses
 * to the package.
 */
package app.immutable;

import java.util.Iterator;

/**
 * An {@link Iterator} whose remove() always throws {@link UnsupportedOperationException}.
 */
public abstract class UnmodifiableIterator<E> implements Iterator<E> {

	UnmodifiableIterator() {
	}

	@Deprecated
	@Override
	public final void remove() {
		throw new UnsupportedOperationException();
	}
}
