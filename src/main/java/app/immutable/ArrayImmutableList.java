/*
 * Stores the elements in a private array copied at construction, so later writes to the caller's
 * array do not show through.
 */
package app.immutable;

import java.util.Objects;

import javax.annotation.CheckForNull;

/**
 * An {@link ImmutableList} over its own copy of the given elements.
 */
@SuppressWarnings("serial")
final class ArrayImmutableList<E> extends ImmutableList<E> {

	private final Object[] array;

	ArrayImmutableList(Object... elements) {
		// clone copies the array only; the elements themselves are shared.
		array = elements.clone();
	}

	@SuppressWarnings("unchecked")
	@Override
	public E get(int index) {
		return (E) array[index];
	}

	@Override
	public int size() {
		return array.length;
	}

	@Override
	public boolean contains(@CheckForNull Object o) {
		for (Object element : array) {
			if (Objects.equals(element, o)) {
				return true;
			}
		}
		return false;
	}

	@Override
	int copyTo(Object[] dst, int offset) {
		System.arraycopy(array, 0, dst, offset, array.length);
		// Returns the next free offset: three elements copied at offset 2 return 5.
		return offset + array.length;
	}

	@Override
	Object[] internalArray() {
		// The array itself, not a copy, so package code reading it sees the list's own storage.
		return array;
	}

	@Override
	int getStartIndex() {
		return 0;
	}

	@Override
	int getEndIndex() {
		return array.length;
	}

	@Override
	boolean isPartialView() {
		return false;
	}
}
