/*
 * Adds indexed reads to ImmutableCollection; a list serves as its own asList view and iterates
 * from index 0 through ImmutableListIterator.
 */
package app.immutable;

/**
 * An {@link ImmutableCollection} whose elements are read by index.
 */
@SuppressWarnings("serial")
public abstract class ImmutableList<E> extends ImmutableCollection<E> {

	ImmutableList() {
	}

	public abstract E get(int index);

	@Override
	public ImmutableList<E> asList() {
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public UnmodifiableIterator<E> unmodifiableIterator() {
		return new ImmutableListIterator(this, 0);
	}
}
