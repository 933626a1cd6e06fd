package yo.host.ui.landscape.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import yo.host.ui.landscape.view.LandscapeViewItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.mp.model.location.Fixtures;

@RunWith(RobolectricTestRunner.class)
public class LandscapeCardShareTest {
    @Test
    public void shareSendsAChooserWithTheCoverAndTheLink() throws Exception {
        Fixtures.serve();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LandscapeViewItem item = new LandscapeViewItem("native", LandscapeInfo.NATIVE_PREFIX + "town");
        item.landscapeInfo = new LandscapeInfo(LandscapeInfo.NATIVE_PREFIX + "town");
        item.landscapeInfo.getManifest().readJson(rs.lib.mp.json.JsonHelper.parseJsonObject("{\"name\": \"Town\"}"));
        List<Intent> sent = new ArrayList<>();
        LandscapeCardShareController controller = new LandscapeCardShareController(activity);
        controller.setIntentListener(intent -> {
            sent.add(intent);
            return kotlin.Unit.INSTANCE;
        });
        controller.shareAsync(item);
        Fixtures.await(() -> !sent.isEmpty());
        Intent share = sent.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri cover = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("yo.app.fileprovider", cover.getAuthority());
        assertTrue(cover.getPath(), cover.getPath().endsWith("town_cover_lr.jpg"));
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("\"Town\" https://landscape.example/s/"));
    }
}
