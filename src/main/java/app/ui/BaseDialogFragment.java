/*
 * Base for dialogs that may only be built once the host's async resources are loaded. When they
 * are not, onCreateDialog returns the platform default dialog without calling createDialog, and
 * onStart dismisses it, so subclasses build their real dialog only after loading.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import lib.core.AppLog;

import rs.lib.mp.AsyncResources;

public abstract class BaseDialogFragment extends DialogFragment {

	private final String logTag = getClass().getSimpleName();

	protected abstract Dialog createDialog(Bundle savedInstanceState);

	/**
	 * Casts the host to SingleFragmentActivity; a missing activity or null resources count as not
	 * ready.
	 */
	private final boolean isReady() {
		FragmentActivity activity = getActivity();
		if (activity == null) return false;
		AsyncResources r = ((SingleFragmentActivity) activity).getAsyncResources();
		if (r == null) return false;
		return r.isLoaded();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		boolean ready = this.isReady();

		AppLog.debug(logTag, "onCreateDialog: ready=" + ready);

		if (!ready) {
			return super.onCreateDialog(savedInstanceState);
		}

		return createDialog(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (isReady()) return;
		this.dismiss();
	}
}
