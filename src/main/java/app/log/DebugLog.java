package app.log;

import lib.core.AppLog;

public final class DebugLog {

	public static final DebugLog instance = new DebugLog();
	private static boolean enabled = true;

	public void setEnabled(boolean enabled) {
		// Only the static flag is written here; log() never reads it, so calls still reach
		// AppLog.debug.
		DebugLog.enabled = enabled;
	}

	private DebugLog() {}

	public void log(String tag, String message) {
		AppLog.debug(tag, message);
	}
}
