/*
 * Holds two drawable resource ids as plain int constants.
 */
package app.res;

public final class DrawableRes {
	public static final int DEFAULT_ICON = 2131231174;
	public static final int PLACEHOLDER_IMAGE = 2131231209;
}
