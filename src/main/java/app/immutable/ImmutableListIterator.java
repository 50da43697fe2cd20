/*
 * Feeds IndexedIterator the list's size and answers each position with list.get, so iteration runs
 * from the given offset to the end.
 */
package app.immutable;

// ImmutableListのアダプタクラス
final class ImmutableListIterator extends IndexedIterator {

	private final ImmutableList list;

	/**
	 * The size comes from the wrapped list, and elements are read from it by index.
	 */
	ImmutableListIterator(ImmutableList list, int offset) {
		super(list.size(), offset);
		this.list = list;
	}

	@Override
	protected final Object elementAt(int index) {
		return list.get(index);
	}
}
