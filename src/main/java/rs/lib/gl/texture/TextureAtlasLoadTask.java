package rs.lib.gl.texture;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import app.engine.gl.shader.GlTexture;
import kit.android.AppContext;
import kotlinx.serialization.json.JsonObject;
import lib.core.bitmap.BitmapLoadTask;
import rs.lib.gl.GlRenderer;
import rs.lib.mp.Platform;
import rs.lib.mp.RsError;
import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.task.Task;
import rs.lib.mp.thread.ThreadController;
import rs.lib.util.MiscUtils;

/**
 * Loads an atlas from the app's assets: the picture "<path>.png" and "<path>.json", which gives
 * each picture's region by name as "x y width height". The picture decodes on the background
 * thread; its GL texture is made on the renderer's thread.
 */
public class TextureAtlasLoadTask extends Task {
    private final GlRenderer renderer;
    private final String path;
    private TextureAtlas atlas;

    public TextureAtlasLoadTask(GlRenderer renderer, String path) {
        this.renderer = renderer;
        this.path = path;
        setName("TextureAtlasLoadTask " + path);
    }

    /**
     * Null until loaded.
     */
    public TextureAtlas getAtlas() {
        return atlas;
    }

    /**
     * The atlas, as the sprites are built from it; null until loaded.
     */
    public TextureAtlas getSpriteTree() {
        return atlas;
    }

    @Override
    protected void doStart() {
        // Taken when the task starts; done() is posted back to this controller.
        ThreadController home = Platform.getThreadController();
        BitmapLoadTask bitmapTask = new BitmapLoadTask(path + ".png", true, null);
        bitmapTask.onFinishSignal.add(e -> {
            // A failed picture ends the task with its own error, and the json is not read.
            if (!bitmapTask.isSuccess()) {
                errorFinish(bitmapTask.getError());
                return;
            }
            Bitmap bitmap = bitmapTask.getBitmapData();
            Map<String, rs.lib.mp.display.Rectangle> regions = new HashMap<>();
            try (InputStream in = AppContext.getInstance().getContext().getAssets().open(path + ".json")) {
                JsonObject json = JsonHelper.parseJsonObject(MiscUtils.readStreamToString(in));
                for (String name : json.keySet()) {
                    // The value is "x y width height", split on single spaces. "0 32 64 16" gives
                    // a 64x16 region at (0, 32). With fewer than four parts, or a part that is not
                    // a number, the code throws, and the catch below handles it.
                    String[] r = JsonHelper.getString(json, name).split(" ");
                    regions.put(name, new rs.lib.mp.display.Rectangle(Float.parseFloat(r[0]), Float.parseFloat(r[1]),
                            Float.parseFloat(r[2]), Float.parseFloat(r[3])));
                }
            } catch (IOException | RuntimeException ex) {
                // A read or parse failure ends the task with one error naming the json file, and
                // no texture is made from the bitmap.
                errorFinish(new RsError(ex, "can't read " + path + ".json"));
                return;
            }
            // The texture is built on the renderer's thread. The result then goes back to home, so
            // atlas is set and done() is called there.
            renderer.getThreadController().post(() -> {
                TextureAtlas loaded = new TextureAtlas(new GlTexture(bitmap), regions);
                home.post(() -> {
                    atlas = loaded;
                    done();
                });
            });
        });
        bitmapTask.start();
    }
}
