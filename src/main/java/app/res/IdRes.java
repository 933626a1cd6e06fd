package app.res;

/**
 * Gives the toolbar's view id one shared name; its value comes from the app's R class.
 */
public final class IdRes {
	/**
	 * View id of the toolbar that an activity layout may hold.
	 */
	public static final int TOOLBAR = yo.app.R.id.toolbar;
}
