/*
 * Percent-encodes a string for use in a url with Android's Uri.encode.
 */
package rs.lib.mp.net;

import android.net.Uri;

public final class UrlEncoder {
    public static final UrlEncoder instance = new UrlEncoder();

    private UrlEncoder() {
    }

    public final String encode(String value) {
        return Uri.encode(value);
    }
}
