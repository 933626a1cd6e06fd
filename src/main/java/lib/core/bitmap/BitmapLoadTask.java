package lib.core.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import kit.android.AppContext;
import rs.lib.mp.task.ThreadTask;

/**
 * Decodes a picture, a file or one of the app's assets, on the background thread.
 */
public class BitmapLoadTask extends ThreadTask<Bitmap> {
    private final String path;
    private final boolean isAsset;
    private final String fileSettings;

    /**
     * @param fileSettings the Bitmap.Config to decode to, such as "ARGB_8888"; null for the default
     */
    public BitmapLoadTask(String path, boolean isAsset, String fileSettings) {
        this.path = path;
        this.isAsset = isAsset;
        this.fileSettings = fileSettings;
        // The path in the name tells one load from another.
        setName("BitmapLoadTask " + path);
    }

    public Bitmap getBitmapData() {
        return result;
    }

    @Override
    protected void doRun() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (fileSettings != null) {
            // An unknown config name throws IllegalArgumentException from valueOf.
            options.inPreferredConfig = Bitmap.Config.valueOf(fileSettings);
        }
        // Assets are opened through the app's context. The stream is closed even when decoding
        // throws.
        try (InputStream in = isAsset ? AppContext.getInstance().getContext().getAssets().open(path) : new FileInputStream(path)) {
            result = BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            // Rethrown unchecked so the task fails with the path in the message.
            throw new IllegalStateException("can't read " + path, e);
        }
        // decodeStream gives null for data it can't decode; that fails the task instead of leaving
        // a null bitmap.
        if (result == null) {
            throw new IllegalStateException("not a picture: " + path);
        }
    }
}
