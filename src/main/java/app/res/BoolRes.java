/*
 * Exposes the navigation-bar boolean resource that SingleFragmentActivity reads on Android 10 and
 * later.
 */
package app.res;

public final class BoolRes {
	public static final int USE_LIGHT_NAV_BAR = yo.app.R.bool.use_light_nav_bar;
}
