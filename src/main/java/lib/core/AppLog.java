/*
 * Logging front end where each logging method reaches write, either directly or through another
 * overload. The many names are aliases over five Android priorities: VERBOSE, DEBUG, INFO, WARN
 * and ERROR. Formatted variants build their text through fmt first.
 */
package lib.core;

import android.util.Log;

import java.util.Locale;

import rs.lib.mp.event.Signal;
import rs.lib.util.MiscUtils;

/**
 * The app's log. Every line goes to the Android log and to {@link #getDispatcher()}'s listeners.
 * It also carries the switches that tune logging, timing and debug behaviour.
 */
public final class AppLog {
    /**
     * Android log tag used whenever the caller passes a null tag.
     */
    private static final String TAG = "app";
    private static final Signal<String> dispatcher = new Signal<>();

    /**
     * These switches are only stored here, and no method of this class reads them.
     */
    public static boolean forceLogging;
    public static boolean verboseLogging;
    public static boolean strictMode;
    public static boolean strictThreadChecks;
    public static boolean strictTaskChecks;
    public static boolean debug;
    public static boolean debugMode;
    public static boolean testMode;
    public static boolean scriptTestMode;
    public static boolean storagePermissionRequired;
    public static boolean storeShotsMode;
    public static boolean videoCaptureMode;
    public static boolean minimalHud;
    public static boolean noWeatherInfo;
    public static boolean preserveGlContextOnPause;
    public static boolean skipGlPause;
    public static int launchCount;
    /**
     * Multiplies animation and timer durations.
     */
    public static float timeScale = 1f;
    public static float speedFactor = 1f;

    private AppLog() {
    }

    public static Signal<String> getDispatcher() {
        return dispatcher;
    }

    /**
     * String.valueOf turns a null message into "null". The Android log gets the bare text under
     * the tag, while listeners get "tag: text", or just the text when the tag is null.
     */
    private static void write(int priority, String tag, String message) {
        String text = String.valueOf(message);
        Log.println(priority, tag != null ? tag : TAG, text);
        dispatcher.dispatch((tag != null ? tag + ": " : "") + text);
    }

    /**
     * With no args the format is returned untouched, so a stray % is never parsed. With args,
     * Locale.US fixes number output, so "%.1f" with 1.5 gives "1.5" on any device.
     */
    private static String fmt(String format, Object... args) {
        return args.length == 0 ? format : String.format(Locale.US, format, args);
    }

    /**
     * log and info write identically at INFO.
     */
    public static void log(String message) {
        write(Log.INFO, null, message);
    }

    public static void log(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void info(String message) {
        write(Log.INFO, null, message);
    }

    public static void info(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void i(String message) {
        info(message);
    }

    public static void i(String tag, String message) {
        info(tag, message);
    }

    /**
     * Writes at INFO, since it only forwards to info.
     */
    public static void notice(String tag, String message) {
        info(tag, message);
    }

    public static void logWithTag(String tag, String message) {
        log(tag, message);
    }

    public static void logTagged(String tag, String message) {
        log(tag, message);
    }

    public static void debug(String tag, String message) {
        write(Log.DEBUG, tag, message);
    }

    /**
     * A call with only a format binds to debug(tag, message), because Java prefers the non-varargs
     * overload.
     */
    public static void debug(String tag, String format, Object... args) {
        debug(tag, fmt(format, args));
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    /**
     * Writes at VERBOSE under the default tag.
     */
    public static void trace(String message) {
        write(Log.VERBOSE, null, message);
    }

    public static void warn(String message) {
        write(Log.WARN, null, message);
    }

    public static void warn(String tag, String message) {
        write(Log.WARN, tag, message);
    }

    public static void warning(String message) {
        warn(message);
    }

    public static void warning(String tag, String message) {
        warn(tag, message);
    }

    public static void w(String message) {
        warn(message);
    }

    public static void error(String message) {
        write(Log.ERROR, null, message);
    }

    /**
     * Joins the two parts with ", ", so ("load", "404") logs "load, 404".
     */
    public static void error(String message, String details) {
        write(Log.ERROR, null, message + ", " + details);
    }

    public static void error(Throwable e) {
        write(Log.ERROR, null, MiscUtils.stackTraceOf(e));
    }

    /**
     * Writes the message, then a newline, then the stack trace text, all as one entry.
     */
    public static void error(String message, Throwable e) {
        write(Log.ERROR, null, message + "\n" + MiscUtils.stackTraceOf(e));
    }

    public static void e(String message) {
        error(message);
    }

    /**
     * There is no level above ERROR: severe and critical both write like error(message, details).
     */
    public static void severe(String message, String details) {
        error(message, details);
    }

    public static void critical(String message, String details) {
        error(message, details);
    }

    public static void logError(String message) {
        error(message);
    }

    public static void logError(Throwable e) {
        error(e);
    }

    /**
     * Forwards to error(Throwable), as logError, exception and reportError do.
     */
    public static void logException(Throwable e) {
        error(e);
    }

    public static void exception(Throwable e) {
        error(e);
    }

    public static void reportError(Throwable e) {
        error(e);
    }

    public static void reportError(String message) {
        error(message);
    }

    /**
     * Logs at INFO instead of returning a string, exactly like logf and logFormat.
     */
    public static void format(String tag, String format, Object... args) {
        log(tag, fmt(format, args));
    }

    public static void logf(String tag, String format, Object... args) {
        log(tag, fmt(format, args));
    }

    public static void logFormat(String tag, String format, Object... args) {
        log(tag, fmt(format, args));
    }

    public static void infoFormat(String tag, String format, Object... args) {
        info(tag, fmt(format, args));
    }

    public static void debugFormat(String tag, String format, Object... args) {
        debug(tag, fmt(format, args));
    }

    /**
     * Unlike trace, this takes a tag, and it also writes at VERBOSE.
     */
    public static void tracef(String tag, String format, Object... args) {
        write(Log.VERBOSE, tag, fmt(format, args));
    }
}
