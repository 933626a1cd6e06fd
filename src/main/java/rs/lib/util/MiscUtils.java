/*
 * Assorted helpers: debug-only assertions gated by DebugFlags, null-safe equality and array
 * search, stack traces rendered as text, server paths turned into file names, rounding down to a
 * power of two, reading a stream as UTF-8, and forgiving number parsing. The methods share no
 * state, and each fail helper does nothing unless its flag is set.
 */
package rs.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import rs.lib.mp.DebugFlags;
import rs.lib.mp.collections.IndexedMap;

public final class MiscUtils {
    public static final MiscUtils INSTANCE = new MiscUtils();

    private MiscUtils() {
    }

    /**
     * Wraps the exception so the original is kept as the cause.
     */
    public final void throwIfDebug(Exception exception) {
        if (DebugFlags.debugChecks) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Unlike the other fail helpers, this one is gated by DebugFlags.strictChecks rather than
     * debugChecks.
     */
    public static final void failIfTrueInDebug(boolean condition, String message) {
        if (condition && DebugFlags.strictChecks) {
            throw new RuntimeException(message);
        }
    }

    public static final void failIfNullInDebug(Object value, String message) {
        if (value == null && DebugFlags.debugChecks) {
            throw new RuntimeException(message);
        }
    }

    public static final void failIfNotNullInDebug(Object value, String message) {
        if (value != null && DebugFlags.debugChecks) {
            throw new RuntimeException(message);
        }
    }

    public static final void failIfFalseInDebug(boolean condition, String message) {
        if (!condition && DebugFlags.debugChecks) {
            throw new RuntimeException(message);
        }
    }

    public static final boolean arrayContains(String[] array, String value) {
        Intrinsics.checkNotNullParameter(array, "array");
        Intrinsics.checkNotNullParameter(value, "value");
        if (array.length == 0) {
            return false;
        }
        for (String item : array) {
            if (Intrinsics.areEqual(item, value)) {
                return true;
            }
        }
        return false;
    }

    public static final int compareFloats(float first, float second) {
        return first < second ? -1 : first > second ? 1 : 0;
    }

    /**
     * Walks keys by position from 0 to size-1 and puts each one with params.get(key) into a new
     * map, so the copy receives the keys in the source's key order.
     */
    public static final <K, T> IndexedMap<K, T> copyIndexedMap(IndexedMap<K, T> params) {
        Intrinsics.checkNotNullParameter(params, "params");
        IndexedMap<K, T> copy = new IndexedMap<>();
        int size = params.size();
        for (int i = 0; i < size; i++) {
            K key = params.getKeys().get(i);
            copy.put(key, params.get(key));
        }
        return copy;
    }

    /**
     * Two nulls are equal and a single null is not; otherwise Intrinsics.areEqual decides through
     * equals.
     */
    public static final boolean equalsNullSafe(Object first, Object second) {
        if (first == null) {
            return first == second;
        }
        if (second == null) {
            return false;
        }
        return Intrinsics.areEqual(first, second);
    }

    /**
     * Bit 1 of mask replaces e with a new Exception, which gives the current call stack; bit 2
     * turns includeCause off.
     */
    public static String stackTraceToString$default(Throwable e, boolean includeCause, int mask, Object marker) {
        if ((mask & 1) != 0) {
            e = new Exception();
        }
        if ((mask & 2) != 0) {
            includeCause = false;
        }
        return stackTraceToString(e, includeCause);
    }

    /**
     * e must not be null. With includeCause, the cause's trace is appended after a ", cause..."
     * line, and the recursion adds each deeper cause in turn.
     */
    public static final String stackTraceToString(Throwable e, boolean includeCause) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        Intrinsics.checkNotNull(e);
        e.printStackTrace(printWriter);
        String trace = stringWriter.toString();
        Intrinsics.checkNotNullExpressionValue(trace, "sw.toString()");
        if (!includeCause || e.getCause() == null) {
            return trace;
        }
        return trace + StringsKt.trimIndent("\n                    , cause...\n                    " + stackTraceToString(e.getCause(), includeCause) + "\n                    ");
    }

    public static final String stackTraceOf(Throwable e) {
        // Passes mask 2 only, so e is kept as given and causes are left out.
        return stackTraceToString$default(e, false, 2, null);
    }

    /**
     * A relative file path for a server path: its folders stay, other characters than letters,
     * digits, '.', '_' and '-' become '_', and no part climbs out with "..".
     * "appdata/textures/a b.png" gives "appdata/textures/a_b.png".
     */
    public static final String toFileName(String path) {
        // Order matters: the character filter runs first, then ".." becomes "_", then leading
        // slashes are removed, so "/../a" turns into "_/a".
        return path.replaceAll("[^A-Za-z0-9._/-]", "_").replace("..", "_").replaceAll("^/+", "");
    }

    /**
     * Zero and negative values give 1. Otherwise the result is 2 raised to the floored base-2 log:
     * 100 has a log of about 6.64, floored to 6, which gives 64.
     */
    public static final int floorPowerOfTwo(int value) {
        if (value <= 0) {
            return 1;
        }
        return (int) Math.pow(2.0d, Math.floor(Math.log((double) value) / Math.log(2.0d)));
    }

    /**
     * Reads to the end and decodes the bytes as UTF-8; the stream is not closed here. An
     * IOException is printed and gives null.
     */
    public static final String readStreamToString(InputStream inputStream) {
        Intrinsics.checkNotNullParameter(inputStream, "inputStream");
        try {
            byte[] bytes = inputStream.readAllBytes();
            Charset charset = Charsets.UTF_8;
            return new String(bytes, charset);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * null or unparseable text gives NaN.
     */
    public static final float parseFloatOrNaN(String text) {
        float f = Float.NaN;
        if (text != null) {
            try {
                f = Float.parseFloat(text);
            } catch (NumberFormatException e) {
            }
        }
        return f;
    }

    /**
     * null, empty or non-integer text such as "12x" or "1.5" gives 0, so a stored 0 looks the same
     * as a failed parse.
     */
    public static final int parseIntOrZero(String text) {
        int i = 0;
        if (text != null && (!Intrinsics.areEqual("", text))) {
            try {
                i = Integer.parseInt(text);
            } catch (NumberFormatException e) {
            }
        }
        return i;
    }
}
