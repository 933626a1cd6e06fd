/*
 * Base fragment that builds its view only if the host SingleFragmentActivity had its async
 * resources loaded when onCreate ran. That snapshot, myIsReady, decides whether onCreateView
 * returns null or calls doCreateView, and whether onDestroy calls doDestroy, so subclasses get
 * matching create and destroy calls. Listeners on onAttached hear each attach and are all removed
 * on destroy. The remaining helpers forward to the host activity and so need the fragment
 * attached.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import lib.core.AppLog;
import rs.lib.mp.event.Signal;

public abstract class BaseFragment extends Fragment {

	/**
	 * Static, so one switch turns lifecycle logging on or off for every fragment.
	 */
	public static boolean DEBUG_LIFECYCLE = false;
	private boolean myIsReady;
	private boolean myOptionsMenuEnabled;

	private boolean myLogsEnabled = true;
	private String LOG_TAG = getClass().getSimpleName();
	public Signal<Fragment> onAttached = new Signal<>();

	public abstract View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	/**
	 * The cast means a host that is not a SingleFragmentActivity throws ClassCastException here.
	 */
	private boolean isActivityReady() {
		SingleFragmentActivity activity = (SingleFragmentActivity) getActivity();

		return activity != null && activity.getAsyncResources().isLoaded();
	}

	/**
	 * Searches the whole activity view tree, not only this fragment's view; the cast to T is
	 * unchecked, so a wrong type fails where the caller assigns the result.
	 */
	protected <T extends View> T findViewById(int id) {
		return (T) getActivity().findViewById(id);
	}

	protected void finishWithResult(int resultCode, Intent data) {
		Activity activity = getActivity();
		activity.setResult(resultCode, data);
		activity.finish();
	}

	protected Intent getIntent() {
		return getActivity().getIntent();
	}

	public String getLogTag() {
		return LOG_TAG;
	}

	protected MenuInflater getMenuInflater() {
		return getActivity().getMenuInflater();
	}

	protected void invalidateOptionsMenu() {
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(DEBUG_LIFECYCLE) AppLog.debug(LOG_TAG, "onAttach");
		onAttached.dispatch(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(DEBUG_LIFECYCLE) AppLog.debug(LOG_TAG, "onCreate");
		// Readiness is captured once; if resources finish loading later, this instance still shows
		// no view.
		myIsReady = isActivityReady();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(DEBUG_LIFECYCLE) AppLog.debugFormat(LOG_TAG, "onCreateView: myIsReady=%b", myIsReady);

		if (!myIsReady) return null;

		// setOptionsMenuEnabled only takes effect when called before this point.
		setHasOptionsMenu(myOptionsMenuEnabled);

		return doCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public final void onDestroy() {
		if(DEBUG_LIFECYCLE) AppLog.debugFormat(LOG_TAG, "onDestroy: myIsReady=%b", myIsReady);
		if (myIsReady) doDestroy();
		// Drops every onAttached listener so none outlives the fragment.
		this.onAttached.removeAll();
		super.onDestroy();
	}

	public void doDestroy() {
	}

	@Override
	public void onPause() {
		if(DEBUG_LIFECYCLE) AppLog.debug(LOG_TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(DEBUG_LIFECYCLE) AppLog.debug(LOG_TAG, "onResume");
	}

	@Override
	public void onStart() {
		super.onStart();
		if(DEBUG_LIFECYCLE) AppLog.debug(LOG_TAG, "onStart");
	}

	@Override
	public void onStop() {
		if(DEBUG_LIFECYCLE) AppLog.debug(LOG_TAG, "onStop");
		super.onStop();
	}

	/**
	 * Read by SingleFragmentActivity.onCreate: returning false makes it remove the restored
	 * fragment so a new one is created from doCreateFragment.
	 */
	protected boolean canRestore() {
		return true;
	}

	/**
	 * Return true to consume the back press; the default false lets the activity run its own back
	 * handling.
	 */
	public boolean doBackPressed() {
		return false;
	}

	protected void setLogTag(String tag) {
		LOG_TAG = tag;
	}

	protected void setLogsEnabled(boolean enabled) {
		myLogsEnabled = enabled;
	}

	public void setOptionsMenuEnabled(boolean v) {
		myOptionsMenuEnabled = v;
	}

	protected void setTitle(String title) {
		getActivity().setTitle(title);
	}
}
