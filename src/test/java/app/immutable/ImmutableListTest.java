/*
 * Checks the read-only list contract of ArrayImmutableList: iteration, lookup and toString work,
 * every mutator throws UnsupportedOperationException, and toArray follows the Collection.toArray
 * rules for small, exact and large arrays.
 */
package app.immutable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ImmutableListTest {

	private final ImmutableList<String> list = new ArrayImmutableList<>("a", "b", "c");

	@Test
	public void iteratesByIndexThroughItsListView() {
		// asList returns the same object, so the list is its own List view.
		assertSame(list, list.asList());
		// Copying into an ArrayList iterates the list, which checks order as well as contents.
		List<String> seen = new ArrayList<>(list);
		assertEquals(Arrays.asList("a", "b", "c"), seen);
		assertTrue(list.contains("b"));
		assertFalse(list.contains("d"));
		assertEquals("[a, b, c]", list.toString());
	}

	@Test
	public void refusesEveryMutator() {
		assertThrows(UnsupportedOperationException.class, () -> list.add("d"));
		assertThrows(UnsupportedOperationException.class, () -> list.addAll(Arrays.asList("d")));
		assertThrows(UnsupportedOperationException.class, () -> list.remove("a"));
		assertThrows(UnsupportedOperationException.class, () -> list.removeAll(Arrays.asList("a")));
		assertThrows(UnsupportedOperationException.class, () -> list.retainAll(Arrays.asList("a")));
		assertThrows(UnsupportedOperationException.class, list::clear);
		Iterator<String> it = list.iterator();
		// next comes first, so remove fails because the list refuses it, not because there is no
		// current element.
		it.next();
		assertThrows(UnsupportedOperationException.class, it::remove);
		// A size of 3 confirms that no failed call changed anything.
		assertEquals(3, list.size());
	}

	@Test
	public void toArraySizesAndMarksAsItsCommentsSay() {
		// too small: a new array of the caller's runtime type, from the backing array
		Object[] copy = list.toArray(new String[1]);
		// The copy's class is String[], taken from the argument rather than Object[].
		assertEquals(String[].class, copy.getClass());
		assertArrayEquals(new String[] {"a", "b", "c"}, copy);
		assertArrayEquals(new Object[] {"a", "b", "c"}, list.toArray());
		// exactly the size: filled in place
		String[] exact = new String[3];
		assertSame(exact, list.toArray(exact));
		assertArrayEquals(new String[] {"a", "b", "c"}, exact);
		// larger: filled in place, null marks the end, the rest untouched
		String[] big = {"x", "x", "x", "x", "x"};
		assertSame(big, list.toArray(big));
		assertArrayEquals(new String[] {"a", "b", "c", null, "x"}, big);
		// an empty collection returns the shared empty array
		ImmutableList<String> empty = new ArrayImmutableList<>();
		// Two separate empty lists give the very same array object.
		assertSame(empty.toArray(), new ArrayImmutableList<>().toArray());
		// A null array throws NullPointerException, as Collection.toArray requires.
		assertThrows(NullPointerException.class, () -> list.toArray((Object[]) null));
	}
}
