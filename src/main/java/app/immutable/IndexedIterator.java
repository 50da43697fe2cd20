/*
 * Tracks one position and advances it on each next; the size is taken once at construction.
 */
package app.immutable;

import java.util.NoSuchElementException;

/**
 * An unmodifiable iterator over the positions offset..size-1; subclasses read the element at each
 * position with elementAt(index).
 */
abstract class IndexedIterator<E> extends UnmodifiableIterator<E> {

	private final int size;

	private int position;

	IndexedIterator(int size, int offset) {
		this.size = size;
		this.position = offset;
	}

	protected abstract E elementAt(int index);

	@Override
	public final boolean hasNext() {
		return position < size;
	}

	@Override
	public final E next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// Reads the current position, then advances: size 3 with offset 1 yields indices 1 and 2,
		// then throws.
		return elementAt(position++);
	}
}
