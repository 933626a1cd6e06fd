package rs.lib.mp.file;

import android.net.Uri;

/**
 * What is a picture: an "image/" type, or a path with a picture's extension.
 */
public final class ImageFiles {
    private ImageFiles() {
    }

    public static boolean isImageMimeType(String type) {
        // A null type is not an image.
        return type != null && type.startsWith("image/");
    }

    public static boolean isImageUri(Uri uri) {
        // Only the path's ending counts; a query string is not part of getPath.
        String path = uri.getPath();
        if (path == null) return false;
        // Lower-cased, so "PHOTO.JPG" matches too.
        String name = path.toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".webp");
    }
}
