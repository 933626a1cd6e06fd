/*
 * Checks the prediction web call, compositing of a photo with its mask, and the view's surface
 * event. The first test starts a separate Java process running a stub server and points
 * ValdeRoWebService at it through a system property. The compositing tests feed small solid
 * bitmaps to BitmapRenderer and check single pixels against worked coordinates for a view rotated
 * by 90 degrees.
 */
package app.valdero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.valdero.render.BitmapRenderer;
import app.valdero.view.ValdeRoView;
import app.valdero.web.ValdeRoWebService;
import rs.lib.mp.event.Event;
import yo.lib.gl.stage.landscape.LandscapeInfo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ValdeRoTest {

    @Test
    public void predictSendsThePhotoAndDecodesTheAnsweredImage() throws Exception {
        // Runs the stub source file with the current JVM's java launcher; port 0 lets it pick a
        // free port, which it prints.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/predict/PredictServer.java", "0").redirectErrorStream(true).start();
        try {
            // Error output is merged, so a startup failure shows in the assert message.
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            assertTrue(line, line.startsWith("listening on "));
            // 13 is the length of "listening on ", so the rest of the line is the port.
            System.setProperty("valdero.predictUrl", "http://127.0.0.1:" + line.substring(13) + "/predict");
            // blue sky over green land
            Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            // Rows 0 to 23 stay sky blue; rows 24 to 47 become green land.
            photo.eraseColor(Color.rgb(120, 170, 230));
            for (int y = 24; y < 48; y++) {
                for (int x = 0; x < 64; x++) {
                    photo.setPixel(x, y, Color.rgb(60, 120, 40));
                }
            }

            Bitmap result = new ValdeRoWebService().predict(photo);

            assertNotNull(result);
            assertEquals(64, result.getWidth());
            assertEquals(48, result.getHeight());
            // the mask: the sky white, the land cut out
            assertEquals(Color.WHITE, result.getPixel(32, 8));
            assertEquals(0, Color.alpha(result.getPixel(32, 40)));

            // an answer other than 2xx gives no mask
            System.setProperty("valdero.predictUrl", "http://127.0.0.1:" + line.substring(13) + "/none");
            assertNull(new ValdeRoWebService().predict(photo));
        } finally {
            // The finally block clears the property and stops the process even when an assertion
            // fails.
            System.clearProperty("valdero.predictUrl");
            server.destroy();
        }
    }

    @Test
    public void compositeRotatesByTheLandscapeViewAndCutsOutTheMask() {
        LandscapeInfo info = new LandscapeInfo("photo");
        // A 90 degree rotation turns the 40 by 20 image into 20 by 40.
        info.getManifest().getDefaultView().setRotation(90);
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        // the mask is in the photo's own orientation: pixel (5, 5) turns to (20 - 1 - 5, 5)
        Bitmap mask = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        mask.setPixel(5, 5, Color.WHITE);

        Bitmap result = BitmapRenderer.compositeRotated(info, image, mask);

        assertEquals(20, result.getWidth());
        assertEquals(40, result.getHeight());
        // The white mask pixel lands at (14, 5) and comes out transparent.
        assertEquals(0, Color.alpha(result.getPixel(14, 5)));
        // Where the mask is transparent, the photo's red is kept.
        assertEquals(Color.RED, result.getPixel(10, 30));
    }

    @Test
    public void compositeScalesASmallerMaskInThePhotosOrientation() {
        LandscapeInfo info = new LandscapeInfo("photo");
        info.getManifest().getDefaultView().setRotation(90);
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        // a half-size mask: its pixels (4..5, 4..5) cover the photo's (8..11, 8..11), turned to (8..11, 8..11)
        Bitmap mask = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        mask.eraseColor(Color.TRANSPARENT);
        for (int i = 0; i < 4; i++) {
            // i % 2 and i / 2 walk (4,4), (5,4), (4,5), (5,5).
            mask.setPixel(4 + i % 2, 4 + i / 2, Color.WHITE);
        }

        Bitmap result = BitmapRenderer.compositeRotated(info, image, mask);

        // (9, 10) lies inside the turned square and is cut out.
        assertEquals(0, Color.alpha(result.getPixel(9, 10)));
        // (15, 4) lies outside it and stays red.
        assertEquals(Color.RED, result.getPixel(15, 4));
    }

    @Test
    public void viewTellsWhenItsRendererHasASurface() {
        ValdeRoView view = new ValdeRoView(RuntimeEnvironment.getApplication());
        ArrayList<String> events = new ArrayList<>();
        view.events.add(e -> events.add(((Event) e).type));

        // Called directly with null GL and config, since no real surface exists here.
        view.renderer.onSurfaceCreated(null, null);

        assertTrue(view.created);
        // Exactly one event, of type created.
        assertEquals("[created]", events.toString());
        view.release();
    }
}
