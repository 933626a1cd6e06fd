/*
 * Holds the enter and exit animation ids that SingleFragmentActivity passes to its animated
 * fragment replace.
 */
package app.res;

public final class AnimRes {
	public static final int ENTER_ANIM = 2130771996;
	public static final int EXIT_ANIM = 2130771997;
}
