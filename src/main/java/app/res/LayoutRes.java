/*
 * Holds four layout resource ids as plain int constants for use elsewhere.
 */
package app.res;

public final class LayoutRes {

	public static final int LAYOUT_DIALOG = 2131558447;
	public static final int LAYOUT_ITEM = 2131558499;
	public static final int LAYOUT_MAIN = 2131558733;
	public static final int LAYOUT_ROOT = 2131558824;
}
