package yo.host.ui.landscape;

import android.Manifest;
import android.content.Context;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import kit.android.AppContext;
import yo.host.startup.prefs.Prefs;

/**
 * The storage folder the user picked for landscapes (Android 10 and later), with a folder for the
 * user's own landscapes and one for imported ones.
 */
public final class LandscapeStorage {
    /**
     * Each type's name is the folder's display name in the picked tree, not the constant's name.
     * Changing that text leaves the old folder unfound and makes a new one.
     */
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
        // Storage access trees are used only from API 29 (Android 10); below that, shared storage
        // is used.
        return Build.VERSION.SDK_INT >= 29 && getTreeUri() != null;
    }

    /**
     * Whether landscapes can be written: to the picked folder while it keeps its granted write
     * access, else to the shared storage with the storage permission.
     */
    public boolean hasStoragePermission() {
        Context context = AppContext.getInstance().getContext();
        if (!isEnabled()) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        // Only a persisted grant counts, and only one for exactly the stored tree URI with write
        // access.
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(getTreeUri()) && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The folder of this type, made when missing; null when the storage can't be reached.
     */
    public DocumentFile getFolder(FolderType type) {
        Uri uri = getTreeUri();
        DocumentFile root = uri == null ? null : DocumentFile.fromTreeUri(AppContext.getInstance().getContext(), uri);
        // Null also when the tree's write access was lost.
        if (root == null || !root.canWrite()) {
            return null;
        }
        // findFile matches by display name and returns the first match.
        DocumentFile folder = root.findFile(type.name);
        // Null when the folder can't be made.
        return folder != null ? folder : root.createDirectory(type.name);
    }
}
