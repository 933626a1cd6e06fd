package rs.lib.mp.url;

import android.net.Uri;

import java.util.Locale;

/**
 * Brings urls that point at the same resource to one spelling.
 */
public final class UrlUtil {
    public static final UrlUtil instance = new UrlUtil();

    private UrlUtil() {
    }

    /**
     * Lower-cases the scheme and host and drops a trailing slash of the path.
     */
    public String normalize(String url) {
        Uri uri = Uri.parse(url);
        // Relative urls and urls without a host, such as mailto:, come back unchanged.
        if (uri.getScheme() == null || uri.getHost() == null) {
            return url;
        }
        Uri.Builder builder = uri.buildUpon()
                .scheme(uri.getScheme().toLowerCase(Locale.US))
                .encodedAuthority(uri.getEncodedAuthority().toLowerCase(Locale.US));
        String path = uri.getEncodedPath();
        if (path != null && path.length() > 1 && path.endsWith("/")) {
            builder.encodedPath(path.substring(0, path.length() - 1));
        }
        return builder.build().toString();
    }
}
