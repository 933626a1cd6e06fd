/*
 * request branches on the SDK level. Below 29 the fragment's storage permission request decides;
 * otherwise a folder picker runs through the ActivityResultController and onFolderPicked. Each
 * path dispatches onResult once, as OK or DENIED.
 */
package yo.host;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import app.styles.ActivityResultController;
import app.styles.PermissionCallback;
import lib.core.AppLog;
import rs.lib.mp.event.Signal;
import yo.activity.MainFragment;

/**
 * Gets write access for landscapes: from Android 10 on the user picks the landscapes folder
 * (kept in LandscapeStorage with its granted access), before that the storage permission is
 * asked for. onResult tells how it went.
 */
public class StoragePermissionRequester {
    public enum Result {
        OK,
        DENIED
    }

    public enum Reason {
        SAVE_LANDSCAPE
    }

    public final Signal<Result> onResult = new Signal<>();
    private final MainFragment fragment;
    private final ActivityResultController router;

    public StoragePermissionRequester(MainFragment fragment, ActivityResultController router) {
        this.fragment = fragment;
        this.router = router;
    }

    public void request(Reason reason) {
        // The reason is used only for this log line.
        AppLog.info("StoragePermissionRequester", "request: " + reason);
        if (Build.VERSION.SDK_INT < 29) {
            fragment.requestStoragePermission(new PermissionCallback() {
                @Override
                public void onResult(int[] grantResults) {
                    // Only the first result is read; an empty array gives DENIED.
                    boolean granted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    onResult.dispatch(granted ? Result.OK : Result.DENIED);
                }
            });
            return;
        }
        // The listener is added before launch and removed after its first result. A result that is
        // not ok, or that has no data, gives a null Uri and so DENIED.
        router.onResult.addOnce(result -> onFolderPicked(result.ok && result.data != null ? result.data.getData() : null));
        router.launch(fragment, new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE));
    }

    private void onFolderPicked(Uri uri) {
        if (uri == null) {
            onResult.dispatch(Result.DENIED);
            return;
        }
        // Taking the persistable grant keeps read and write access to the folder after the app
        // restarts.
        fragment.requireContext().getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The Uri is saved only after the grant is taken.
        AppHost.getInstance().getModel().getLandscapeStorage().setTreeUri(uri);
        onResult.dispatch(Result.OK);
    }
}
