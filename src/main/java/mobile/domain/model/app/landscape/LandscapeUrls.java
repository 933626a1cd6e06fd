package mobile.domain.model.app.landscape;

import app.location.server.YoServer;

/**
 * The links of the landscape site: a landscape's page (".../l/<id>"), a showcase category's
 * (".../s/<id>") and a landscape's preview picture.
 */
public final class LandscapeUrls {
    public static final String BASE = "https://landscape.skyapp.example/";
    private static final String LANDSCAPE = BASE + "l/";
    private static final String SHOWCASE = BASE + "s/";

    private LandscapeUrls() {
    }

    public static boolean isLandscapeUrl(String url) {
        // The prefix alone is not a landscape link; at least one character must follow it.
        return url != null && url.startsWith(LANDSCAPE) && url.length() > LANDSCAPE.length();
    }

    public static boolean isShowcaseUrl(String url) {
        return url != null && url.startsWith(SHOWCASE) && url.length() > SHOWCASE.length();
    }

    public static String createUrl(String landscapeId) {
        // The id is appended as is, so pass it without a leading slash or query.
        return LANDSCAPE + landscapeId;
    }

    /**
     * The id a landscape or showcase link names.
     */
    public static String getId(String url) {
        // Any link that is not a landscape link is cut as a showcase link, so check it with one of
        // the two tests first.
        String tail = url.substring(isLandscapeUrl(url) ? LANDSCAPE.length() : SHOWCASE.length());
        int end = tail.indexOf('?');
        // Drops any query: a tail "abc?ref=1" gives "abc".
        return end == -1 ? tail : tail.substring(0, end);
    }

    public static String getPreviewUrl(String landscapeId) {
        return YoServer.resolve(landscapeId + "/preview.jpg");
    }
}
