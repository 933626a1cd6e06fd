package yo.host.ui.landscape;

import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import kit.android.AppContext;
import yo.host.startup.prefs.Prefs;

/**
 * The storage folder the user picked for landscapes (Android 10 and later), with a folder for the
 * user's own landscapes and one for imported ones.
 */
public final class LandscapeStorage {
    public enum FolderType {
        MY("My landscapes"),
        IMPORTED("Imported landscapes");

        final String name;

        FolderType(String name) {
            this.name = name;
        }
    }

    /**
     * The folder the user picked, null before one was.
     */
    public Uri getTreeUri() {
        String uri = Prefs.getString("landscape_storage_uri");
        return uri == null ? null : Uri.parse(uri);
    }

    public void setTreeUri(Uri uri) {
        Prefs.setString("landscape_storage_uri", uri == null ? null : uri.toString());
    }

    public boolean isEnabled() {
        return Build.VERSION.SDK_INT >= 29 && getTreeUri() != null;
    }

    /**
     * The folder of this type, made when missing; null when the storage can't be reached.
     */
    public DocumentFile getFolder(FolderType type) {
        Uri uri = getTreeUri();
        DocumentFile root = uri == null ? null : DocumentFile.fromTreeUri(AppContext.getInstance().getContext(), uri);
        if (root == null || !root.canWrite()) {
            return null;
        }
        DocumentFile folder = root.findFile(type.name);
        return folder != null ? folder : root.createDirectory(type.name);
    }
}
