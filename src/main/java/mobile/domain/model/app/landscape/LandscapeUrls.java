package mobile.domain.model.app.landscape;

import app.location.server.YoServer;

/**
 * Addresses of a server landscape's files.
 */
public final class LandscapeUrls {
    private LandscapeUrls() {
    }

    public static String getPreviewUrl(String landscapeId) {
        return YoServer.resolve(landscapeId + "/preview.jpg");
    }
}
