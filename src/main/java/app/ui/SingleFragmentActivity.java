/*
 * Base activity that hosts at most one fragment in a container and holds back creation until its
 * AsyncResources are loaded. onCreate decides whether a fragment restored by the system may be
 * kept, then runs onHostReady at once or when the resources report ready; onHostReady calls
 * doCreate and shows the fragment from doCreateFragment unless one already sits in the container.
 * onBackPressed offers the press to a BaseFragment first, and onDestroy runs doDestroy and
 * doPostDestroy only if the host became ready. A null AsyncResources counts as loaded.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;

import app.res.AnimRes;
import app.res.AppInfo;
import app.res.BoolRes;
import app.res.IdRes;

import kit.android.AppContext;
import lib.core.AppLog;

import rs.lib.mp.AsyncResources;
import rs.lib.mp.DebugFlags;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.Runnable;
import rs.lib.mp.locale.Localization;

public abstract class SingleFragmentActivity<F extends Fragment> extends AppCompatActivity {

	/**
	 * With this sentinel, no fragment is looked up, created or asked about back presses.
	 */
	private static final int INVALID_FRAGMENT_CONTAINER_ID = -1;

	/**
	 * Static, so one switch controls lifecycle logging for every activity.
	 */
	public static boolean DEBUG_LIFECYCLE = false;

	private Toolbar myActionBarToolbar;
	private AsyncResources myAsyncResources;
	private int myFragmentContainerId = INVALID_FRAGMENT_CONTAINER_ID;

	protected boolean isNavBarThemesSupported = true;
	private boolean myIsDestroyed;
	private F myFragment;
	/**
	 * Set when the ready runnable runs; gates doDestroy and doPostDestroy.
	 */
	private boolean myIsHostReady;
	/**
	 * Kept from onCreate until showFragment hands it to doCreateFragment, then cleared to null.
	 */
	private Bundle mySavedInstanceState;

	static {
		// Enables AppCompat support for vector drawables referenced through resources, once when
		// the class loads.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	public SingleFragmentActivity(AsyncResources asyncResources, int fragmentContainerId) {
		this(asyncResources);
		myFragmentContainerId = fragmentContainerId;
	}

	public SingleFragmentActivity(AsyncResources asyncResources) {
		myAsyncResources = asyncResources;
	}

	/**
	 * Tries the manifest parent first, then parentActivityClass; if neither yields an intent, it
	 * falls back to a normal back press.
	 */
	public static void navigateUpOrBack(Activity currentActivity, Class<? extends Activity> parentActivityClass) {
		// Retrieve parent activity from AndroidManifest.
		Intent upIntent = NavUtils.getParentActivityIntent(currentActivity);
		if (upIntent == null && parentActivityClass != null) {
			// Use custom parent class passed as an argument to a method.
			try {
				upIntent = NavUtils.getParentActivityIntent(currentActivity, parentActivityClass);
			} catch (PackageManager.NameNotFoundException e) {
				// The exception is only printed; upIntent stays null, so back navigation follows.
				e.printStackTrace();
			}
		}
		if (upIntent == null) {
			// No parent known, fall back to back navigation
			currentActivity.onBackPressed();
		} else if (NavUtils.shouldUpRecreateTask(currentActivity, upIntent)) {
			// This activity is NOT part of this app's task, so create a new task
			// when navigating up, with a synthesized back stack.
			TaskStackBuilder upTaskStackBuilder = TaskStackBuilder.create(currentActivity);
			upTaskStackBuilder.addNextIntentWithParentStack(upIntent);
			upTaskStackBuilder.startActivities();
		} else {
			// This activity is part of this app's task, so simply
			// navigate up to the logical parent activity.
			NavUtils.navigateUpTo(currentActivity, upIntent);
		}
	}

	/**
	 * On Android 10 a task root without back stack finishes with transition instead of the default back handling.
	 */
	private void onBackPressedWithFix() {
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && isTaskRoot() && getSupportFragmentManager().getBackStackEntryCount() == 0) {
			finishAfterTransition();
			return;
		}

		super.onBackPressed();
	}

	/**
	 * Runs the creation steps once the host is ready and shows the fragment unless one is already present.
	 */
	private void onHostReady() {
		// The activity may have been destroyed while resources were loading; nothing is built
		// then.
		if (myIsDestroyed) return;

		// With a resource error, doCreate and the fragment are skipped, but doDestroy still runs
		// later because myIsHostReady is already true.
		if (AppContext.resourceError != null) {
			openResourceNotFoundDialog();
			return;
		}

		doCreate(mySavedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isNavBarThemesSupported) {
			// The light navigation bar flag is set only when USE_LIGHT_NAV_BAR is false;
			// setSystemUiVisibility replaces the whole flag set.
			boolean isDarkBar = !getResources().getBoolean(BoolRes.USE_LIGHT_NAV_BAR);
			if (isDarkBar) {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
			}
		}

		// doCreate may have called finish, in which case no fragment is created; a fragment kept
		// by onCreate is reused with its state.
		if (myFragmentContainerId != INVALID_FRAGMENT_CONTAINER_ID && !isFinishing()) {
			@SuppressWarnings("unchecked") F fragment = (F) getSupportFragmentManager().findFragmentById(myFragmentContainerId);
			if (fragment == null) {
				showFragment();
			} else {
				// reuse existing fragment
				myFragment = fragment;
			}
		}
	}

	/**
	 * Reports an error each time it is shown; both the store button and any dismissal finish the
	 * activity.
	 */
	private void openResourceNotFoundDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = ":( " + AppContext.resourceError;
		builder.setMessage(Localization.translate("This version of the app is not compatible with your device.") + " " + Localization.translate("Please, install YoWindow from Google Play."));
		builder.setTitle(title);
		builder.setPositiveButton(Localization.translate("Open Google Play"), (dialog, which) -> {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(AppInfo.getInstance().storeUrl));
			startActivity(intent);
			finish();
		});
		ErrorReporter.report(new RuntimeException("Resource NOT found dialog shown"));
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener((di) -> {
			finish();
		});
		dialog.show();
	}

	/**
	 * A null from doCreateFragment commits nothing and leaves myFragment null; commit runs
	 * asynchronously.
	 */
	private void showFragment() {
		F fragment = doCreateFragment(mySavedInstanceState);
		myFragment = fragment;

		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().replace(myFragmentContainerId, fragment).commit();
		}

		mySavedInstanceState = null;
	}

	protected void doBackPressed() {
		onBackPressedWithFix();
	}

	protected void doBeforeCreate(Bundle savedInstanceState) {
	}

	protected abstract void doCreate(Bundle savedInstanceState);

	/**
	 * With this default, no fragment is ever shown unless a subclass overrides it or calls
	 * showFragment.
	 */
	protected F doCreateFragment(Bundle savedInstanceState) {
		return null;
	}

	protected void doDestroy() {
	}

	protected void doPostDestroy() {
	}

	@Override
	public void finish() {
		AppLog.info(getClass().getSimpleName() + ".finish()");

		super.finish();
	}

	/**
	 * Returns Toolbar or null if it is not present in the activity root layout.
	 *
	 * @return Toolbar
	 */
	protected Toolbar getActionBarToolbar() {
		// Looked up lazily; if the layout has no toolbar, the lookup is repeated on every call.
		if (myActionBarToolbar == null) {
			myActionBarToolbar = findViewById(IdRes.TOOLBAR);
			if (myActionBarToolbar != null) setSupportActionBar(myActionBarToolbar);
		}
		return myActionBarToolbar;
	}

	public AsyncResources getAsyncResources() {
		return myAsyncResources;
	}

	public F getFragment() {
		return myFragment;
	}

	public boolean isReady() {
		return myAsyncResources == null || myAsyncResources.isLoaded();
	}

	@Override
	public void onBackPressed() {
		// Before loading, the fragment is bypassed and the default back handling runs.
		if (!isReady()) {
			doBackPressed();
			return;
		}

		BaseFragment fragment = null;
		// Only a BaseFragment can consume a back press; other fragment types go straight to
		// doBackPressed.
		if (myFragmentContainerId != INVALID_FRAGMENT_CONTAINER_ID && getSupportFragmentManager().findFragmentById(myFragmentContainerId) instanceof BaseFragment) {
			fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(myFragmentContainerId);
		}

		if (fragment != null && fragment.doBackPressed()) {
			return;
		}

		doBackPressed();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doBeforeCreate(savedInstanceState);
		// Stored after doBeforeCreate, so the hook sees the bundle only through its argument.
		mySavedInstanceState = savedInstanceState;
		AppLog.trace(getClass().getSimpleName() + ".onCreate()");

		boolean ready = myAsyncResources == null || myAsyncResources.isLoaded();

		Fragment fragment = null;
		if (myFragmentContainerId != INVALID_FRAGMENT_CONTAINER_ID) {
			fragment = getSupportFragmentManager().findFragmentById(myFragmentContainerId);
		}

		// Fragments that are not BaseFragment are always reusable.
		boolean canUseFragment = fragment instanceof BaseFragment ? ((BaseFragment) fragment).canRestore() : true;

		// commitNow removes the fragment synchronously, so onHostReady later finds an empty
		// container and calls showFragment.
		if (fragment != null && (!ready || !canUseFragment)) {
			// remove Android-created fragment if we are going to get a new one
			getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
		}

		if (ready && canUseFragment && fragment != null) {
			myFragment = (F) fragment;
		}

		// The destroyed check is needed because whenReady may fire after onDestroy.
		Runnable r = () -> {
			if (myIsDestroyed) return;
				myIsHostReady = true;
				onHostReady();
		};
		// When already loaded, creation completes inside onCreate; otherwise it waits for the
		// resources.
		if (ready) {
			r.run();
		} else {
			myAsyncResources.whenReady(r);
		}
	}

	@Override
	protected final void onDestroy() {
		if (DEBUG_LIFECYCLE) {
			AppLog.info(getClass().getSimpleName() + ".onDestroy()");
		}

		// A second onDestroy is ignored, or throws when DebugFlags.failFast is set.
		if (myIsDestroyed) {
			if (DebugFlags.failFast) {
				throw new RuntimeException("Already destroyed");
			}

			return;
		}

		myIsDestroyed = true;
		// doDestroy runs before the platform teardown and doPostDestroy after it.
		if (myIsHostReady) {
			doDestroy();
		}

		super.onDestroy();
		if (myIsHostReady) {
			doPostDestroy();
		}

		myFragment = null;
	}

	@Override
	protected void onPause() {
		if (DEBUG_LIFECYCLE) {
			AppLog.info(getClass().getSimpleName() + ".onPause()");
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (DEBUG_LIFECYCLE) {
			AppLog.info(getClass().getSimpleName() + ".onResume()");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (DEBUG_LIFECYCLE) {
			AppLog.info(getClass().getSimpleName() + ".onStart()");
		}
	}

	@Override
	protected void onStop() {
		if (DEBUG_LIFECYCLE) {
			AppLog.info(getClass().getSimpleName() + ".onStop()");
		}

		super.onStop();
	}

	/**
	 * Replaces the container's content without a back stack entry; the cast to F is unchecked, and
	 * null clears myFragment but leaves the container untouched.
	 */
	protected void showFragment(Fragment fragment) {
		myFragment = (F) fragment;

		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().replace(myFragmentContainerId, fragment).commit();
		}
	}

	public void showFragmentWithAnimation(Fragment fragment) {
		myFragment = (F) fragment;

		if (fragment != null) {
			// Arguments are enter, exit, pop enter and pop exit, so the pop pair reverses the
			// forward pair.
			getSupportFragmentManager().beginTransaction().setCustomAnimations(
					AnimRes.ENTER_ANIM,
					AnimRes.EXIT_ANIM,
					AnimRes.EXIT_ANIM,
					AnimRes.ENTER_ANIM)
				.replace(myFragmentContainerId, fragment)
				.commit();
		}
	}
}
