/*
 * Two static helpers on a class that cannot be instantiated: an intent to pick an image, and a
 * viewer launch for one Uri.
 */
package yo.host.photo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import kit.android.ui.util.GalleryIntents;

/**
 * The system's photo picker, and a photo shown by the system's viewer.
 */
public final class PhotoPicker {
    private PhotoPicker() {
    }

    public static Intent createPickIntent() {
        // SDK 33 is Android 13, where MediaStore.ACTION_PICK_IMAGES is available; older versions
        // use GalleryIntents.
        if (Build.VERSION.SDK_INT >= 33) {
            return new Intent(MediaStore.ACTION_PICK_IMAGES);
        }
        return GalleryIntents.createPickIntent();
    }

    public static void viewPhoto(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // With no app to view images, startActivity throws ActivityNotFoundException to the
        // caller.
        activity.startActivity(intent);
    }
}
