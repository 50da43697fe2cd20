/*
 * Carries the five values one drawer row is built from, all fixed at construction. KdiMainActivity
 * creates one per entry and routes clicks by position, so position acts as the entry's identifier.
 */
package app.common;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable value holder for one menu entry.
 */
public final class NavigationDrawerItem {

	static {
		new Companion(null);
	}

	/**
	 * 0 when the row has no icon, as for every entry but purchase in KdiMainActivity.
	 */
	private final int iconRes;
	private final int id;
	private final String title;
	private final String subTitle;
	private final int position;

	/**
	 * title and subTitle are rejected when null. iconRes, id and position are stored unchecked.
	 */
	public NavigationDrawerItem(int iconRes, int id, String title, String subTitle, int position) {
		// Kotlin's checkNotNullParameter throws NullPointerException naming the parameter, so an
		// item never holds null text.
		Intrinsics.checkNotNullParameter(title, "title");
		Intrinsics.checkNotNullParameter(subTitle, "subTitle");

		this.iconRes = iconRes;
		this.id = id;
		this.title = title;
		this.subTitle = subTitle;
		this.position = position;
	}

	public final int getPosition() {
		return this.position;
	}

	public final int getIconRes() {
		return this.iconRes;
	}

	public final String getSubTitle() {
		return this.subTitle;
	}

	public final String getTitle() {
		return this.title;
	}

	public final int getId() {
		return this.id;
	}

	public static final class Companion {

		private Companion() {
		}

		public Companion(DefaultConstructorMarker defaultConstructorMarker) {
			this();
		}
	}
}
