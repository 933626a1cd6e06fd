package app.location.util;

import rs.lib.mp.collections.IndexedMap;

/**
 * Landscape ids, and the parameters sent with the landscape server's requests.
 */
public final class LandscapeIds {
    public static final ServerParams serverParams = new ServerParams();

    private LandscapeIds() {
    }

    /**
     * Ids without a scheme are the app's own landscapes; the same id may come with trailing
     * slashes or surrounding spaces.
     */
    public static String normalize(String id) {
        // "  abc//  " becomes "abc", and an id of only slashes becomes "". Inner slashes and
        // letter case are kept.
        String text = id.trim();
        while (text.endsWith("/")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    public static final class ServerParams {
        private IndexedMap<String, String> params = new IndexedMap<>();

        public void setParams(IndexedMap<String, String> params) {
            // Keeps the given map itself, so later changes to it show through.
            this.params = params;
        }

        public IndexedMap<String, String> getParams() {
            return params;
        }
    }
}
