package app.log;

import lib.core.AppLog;

public final class DebugLog {

	public static final DebugLog instance = new DebugLog();
	private static boolean enabled = true;

	public void setEnabled(boolean enabled) {
		// While the flag is off, log() passes nothing on to AppLog.debug.
		DebugLog.enabled = enabled;
	}

	private DebugLog() {}

	public void log(String tag, String message) {
		if (enabled) AppLog.debug(tag, message);
	}
}
