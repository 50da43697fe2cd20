/*
 * Holds fixed int arrays of attribute ids, each with int constants naming positions in it, so a
 * value read against an array can be picked by name instead of a bare number. Each position
 * constant equals the array index in its name. Reordering, inserting or removing an entry
 * therefore shifts every later position, and the constants must be redone to match. Several arrays
 * repeat entries of others, so a change to one id may need to be made in more than one array.
 */
package app.resources;

// Styleable attribute arrays, each followed by the positions of its attributes within it.
public final class StyleableAttrs {
	/**
	 * Its six entries reappear in the same order at positions 0–2 and 5–7 of tenAttrs. For
	 * example, sixAttrsIndex3 (3) and tenAttrsIndex5 (5) pick the same id.
	 */
	public static final int[] sixAttrs = {
		16843247, 16843248, 16843249, 2130903228, 2130903534,
		2130903535
	};

	public static final int sixAttrsIndex0 = 0;

	public static final int sixAttrsIndex1 = 1;

	public static final int sixAttrsIndex2 = 2;

	public static final int sixAttrsIndex3 = 3;

	public static final int sixAttrsIndex4 = 4;

	public static final int sixAttrsIndex5 = 5;

	/**
	 * fiveAttrs holds these four entries in the same order, followed by the sole entry of
	 * singleAttr. So fourAttrsIndexN and fiveAttrsIndexN pick the same id for N from 0 to 3.
	 */
	public static final int[] fourAttrs = {
		16842930, 16843256, 2130903257, 2130903258
	};

	public static final int fourAttrsIndex0 = 0;

	public static final int fourAttrsIndex1 = 1;

	public static final int fourAttrsIndex2 = 2;

	public static final int fourAttrsIndex3 = 3;

	/**
	 * The same as sixAttrs with two entries inserted at positions 3 and 4, which pushes the later
	 * shared entries two places further on.
	 */
	public static final int[] tenAttrs = {
		16843247, 16843248, 16843249, 16843627, 16843628,
		2130903228, 2130903534, 2130903535, 2130903542, 2130903543
	};

	public static final int tenAttrsIndex0 = 0;

	public static final int tenAttrsIndex1 = 1;

	public static final int tenAttrsIndex2 = 2;

	public static final int tenAttrsIndex3 = 3;

	public static final int tenAttrsIndex4 = 4;

	public static final int tenAttrsIndex5 = 5;

	public static final int tenAttrsIndex6 = 6;

	public static final int tenAttrsIndex7 = 7;

	public static final int tenAttrsIndex8 = 8;

	public static final int tenAttrsIndex9 = 9;

	/**
	 * Entry for entry equal to tenAttrs, so the same-numbered constants of the two arrays pick the
	 * same ids. It is still a separate array object, so the two arrays are not ==.
	 */
	public static final int[] otherTenAttrs = {
		16843247, 16843248, 16843249, 16843627, 16843628,
		2130903228, 2130903534, 2130903535, 2130903542, 2130903543
	};

	public static final int otherTenAttrsIndex0 = 0;

	public static final int otherTenAttrsIndex1 = 1;

	public static final int otherTenAttrsIndex2 = 2;

	public static final int otherTenAttrsIndex3 = 3;

	public static final int otherTenAttrsIndex4 = 4;

	public static final int otherTenAttrsIndex5 = 5;

	public static final int otherTenAttrsIndex6 = 6;

	public static final int otherTenAttrsIndex7 = 7;

	public static final int otherTenAttrsIndex8 = 8;

	public static final int otherTenAttrsIndex9 = 9;

	/**
	 * Has a constant for every position from 0 to 11, and none of its ids occur in the other
	 * arrays here.
	 */
	public static final int[] twelveAttrs = {
		16843250, 16843251, 16843252, 16843253, 16843254,
		16843255, 2130903221, 2130903222, 2130903223, 2130903227,
		2130903442, 2130903463
	};

	public static final int twelveAttrsIndex0 = 0;

	public static final int twelveAttrsIndex1 = 1;

	public static final int twelveAttrsIndex2 = 2;

	public static final int twelveAttrsIndex3 = 3;

	public static final int twelveAttrsIndex4 = 4;

	public static final int twelveAttrsIndex5 = 5;

	public static final int twelveAttrsIndex6 = 6;

	public static final int twelveAttrsIndex7 = 7;

	public static final int twelveAttrsIndex8 = 8;

	public static final int twelveAttrsIndex9 = 9;

	public static final int twelveAttrsIndex10 = 10;

	public static final int twelveAttrsIndex11 = 11;

	/**
	 * The largest array, with one constant for each position from 0 through 35. Its entry at
	 * position 3 is the same id as sevenAttrs position 0.
	 */
	public static final int[] thirtySixAttrs = {
		16842754, 16842765, 16842766, 16842994, 16843233,
		16843238, 16843240, 16843241, 16843242, 16843243,
		16843244, 16843245, 16843246, 16843491, 16844124,
		16844129, 2130903079, 2130903081, 2130903218, 2130903219,
		2130903253, 2130903254, 2130903295, 2130903312, 2130903317,
		2130903328, 2130903341, 2130903345, 2130903444, 2130903459,
		2130903494, 2130903497, 2130903506, 2130903533, 2130903608,
		2130903634
	};

	public static final int thirtySixAttrsIndex0 = 0;

	public static final int thirtySixAttrsIndex1 = 1;

	public static final int thirtySixAttrsIndex2 = 2;

	public static final int thirtySixAttrsIndex3 = 3;

	public static final int thirtySixAttrsIndex4 = 4;

	public static final int thirtySixAttrsIndex5 = 5;

	public static final int thirtySixAttrsIndex6 = 6;

	public static final int thirtySixAttrsIndex7 = 7;

	public static final int thirtySixAttrsIndex8 = 8;

	public static final int thirtySixAttrsIndex9 = 9;

	public static final int thirtySixAttrsIndex10 = 10;

	public static final int thirtySixAttrsIndex11 = 11;

	public static final int thirtySixAttrsIndex12 = 12;

	public static final int thirtySixAttrsIndex13 = 13;

	public static final int thirtySixAttrsIndex14 = 14;

	public static final int thirtySixAttrsIndex15 = 15;

	public static final int thirtySixAttrsIndex16 = 16;

	public static final int thirtySixAttrsIndex17 = 17;

	public static final int thirtySixAttrsIndex18 = 18;

	public static final int thirtySixAttrsIndex19 = 19;

	public static final int thirtySixAttrsIndex20 = 20;

	public static final int thirtySixAttrsIndex21 = 21;

	public static final int thirtySixAttrsIndex22 = 22;

	public static final int thirtySixAttrsIndex23 = 23;

	public static final int thirtySixAttrsIndex24 = 24;

	public static final int thirtySixAttrsIndex25 = 25;

	public static final int thirtySixAttrsIndex26 = 26;

	public static final int thirtySixAttrsIndex27 = 27;

	public static final int thirtySixAttrsIndex28 = 28;

	public static final int thirtySixAttrsIndex29 = 29;

	public static final int thirtySixAttrsIndex30 = 30;

	public static final int thirtySixAttrsIndex31 = 31;

	public static final int thirtySixAttrsIndex32 = 32;

	public static final int thirtySixAttrsIndex33 = 33;

	public static final int thirtySixAttrsIndex34 = 34;

	public static final int thirtySixAttrsIndex35 = 35;

	/**
	 * Constants exist only for positions 1 and 2; the entry at position 0 has no named position.
	 */
	public static final int[] threeAttrs = {
		16843239, 2130903325, 2130903445
	};

	public static final int threeAttrsIndex1 = 1;

	public static final int threeAttrsIndex2 = 2;

	public static final int[] singleAttr = {
		2130903631
	};

	public static final int singleAttrIndex0 = 0;

	/**
	 * Only positions 2 and 3 have constants; entries 0 and 1 have none.
	 */
	public static final int[] otherFourAttrs = {
		16843039, 16843040, 2130903431, 2130903433
	};

	public static final int otherFourAttrsIndex2 = 2;

	public static final int otherFourAttrsIndex3 = 3;

	/**
	 * Position 4 holds the same id as singleAttr position 0, so fiveAttrsIndex4 and
	 * singleAttrIndex0 pick the same attribute from different arrays.
	 */
	public static final int[] fiveAttrs = {
		16842930, 16843256, 2130903257, 2130903258, 2130903631
	};

	public static final int fiveAttrsIndex0 = 0;

	public static final int fiveAttrsIndex1 = 1;

	public static final int fiveAttrsIndex2 = 2;

	public static final int fiveAttrsIndex3 = 3;

	public static final int fiveAttrsIndex4 = 4;

	/**
	 * Constants cover positions 1 to 6. Position 0, which holds the same id as thirtySixAttrs
	 * position 3, has none.
	 */
	public static final int[] sevenAttrs = {
		16842994, 16843062, 2130903074, 2130903436, 2130903491,
		2130903501, 2130903629
	};

	public static final int sevenAttrsIndex1 = 1;

	public static final int sevenAttrsIndex2 = 2;

	public static final int sevenAttrsIndex3 = 3;

	public static final int sevenAttrsIndex4 = 4;

	public static final int sevenAttrsIndex5 = 5;

	public static final int sevenAttrsIndex6 = 6;
}
