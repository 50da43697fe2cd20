/*
 * Base for read-only collections: every mutator is final and throws. Subclasses supply contains,
 * unmodifiableIterator and isPartialView, and override copyTo so arrays can be filled. toArray
 * uses either a backing array exposed through internalArray with its start and end indices, or
 * copyTo into an array of fitting size. Iteration goes through unmodifiableIterator.
 */
package app.immutable;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

import javax.annotation.CheckForNull;

/**
 * {@link java.util.Collection}の不変性維持用のメソッド群。
 * 呼び出すと {@link UnsupportedOperationException}をスローする。
 */
@SuppressWarnings("serial")
public abstract class ImmutableCollection<E> extends AbstractCollection<E> implements Serializable {

	private static final Object[] EMPTY = new Object[0];

	ImmutableCollection() {
	}

	int copyTo(Object[] dst, int offset) {
		throw null;
	}

	@Deprecated
	@Override
	public final boolean add(Object e) {
		throw new UnsupportedOperationException();
	}

	@Deprecated
	@Override
	public final boolean addAll(Collection c) {
		throw new UnsupportedOperationException();
	}

	/**
	 * A subclass whose internalArray returns non-null must override this and getStartIndex, since
	 * toArray then calls both.
	 */
	int getEndIndex() {
		throw new UnsupportedOperationException();
	}

	int getStartIndex() {
		throw new UnsupportedOperationException();
	}

	@Deprecated
	@Override
	public final void clear() {
		throw new UnsupportedOperationException();
	}

	@Override
	public abstract boolean contains(@CheckForNull Object o);

	public ImmutableList<E> asList() {
		throw null;
	}

	public abstract UnmodifiableIterator<E> unmodifiableIterator();

	abstract boolean isPartialView();

	@CheckForNull
	Object[] internalArray() {
		return null;
	}

	@Override
	public Iterator<E> iterator() {
		// Delegates to unmodifiableIterator, so a subclass implements iteration only once.
		return this.unmodifiableIterator();
	}

	@Deprecated
	@Override
	public final boolean remove(@CheckForNull Object o) {
		throw new UnsupportedOperationException();
	}

	@Deprecated
	@Override
	public final boolean removeAll(Collection c) {
		throw new UnsupportedOperationException();
	}

	@Deprecated
	@Override
	public final boolean retainAll(Collection c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final Object[] toArray() {
		// Passing the shared empty array makes toArray allocate a new Object[] of the collection's
		// size whenever the collection is not empty.
		return toArray(EMPTY);
	}

	@Override
	public final Object[] toArray(Object[] other) {
		Objects.requireNonNull(other);
		int selfSize = this.size();
		int otherSize = other.length;

		// When the caller's array is too small, the backing range is copied straight into an array
		// of the caller's type if one exists; otherwise a new array of exactly size elements is
		// allocated.
		if (otherSize < selfSize) {
			Object[] internal = internalArray();
			if (internal != null) {
				return Arrays.copyOfRange(
						internal,
						getStartIndex(),
						this.getEndIndex(),
						other.getClass());
			}

			other = (Object[]) Array.newInstance(
					other.getClass().getComponentType(),
					selfSize);

		} else if (otherSize > selfSize) {
			// A larger array gets null right after the last element, as the Collection contract
			// asks: size 3 into length 5 sets index 3 to null and leaves index 4 alone.
			other[selfSize] = null;
		}

		copyTo(other, 0);

		return other;
	}
}
