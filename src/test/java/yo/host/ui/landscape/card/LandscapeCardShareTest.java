/*
 * Checks the card's share action for three kinds of landscape: a bundled one, one from the server,
 * and a photo landscape stored under the app's files. openCard opens the organizer, taps the
 * landscape in the given row, and builds the card from the intent that tap started. The test then
 * shares and inspects the chooser intent's cover stream and text.
 */
package yo.host.ui.landscape.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import yo.app.R;
import yo.host.HostFixture;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.landscape.LandscapeOrganizerTest;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.repository.AuthorLandscapes;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.mp.model.location.Fixtures;

@RunWith(RobolectricTestRunner.class)
public class LandscapeCardShareTest {
    /**
     * The card of a landscape in the organizer's row, opened as a tap on it opens it.
     */
    private static LandscapeCardActivity openCard(String categoryId, int index) throws Exception {
        // The organizer is built without a selectMode extra, so a tap starts the card and does not
        // finish the organizer.
        LandscapeOrganizerActivity organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class).setup().get();
        LandscapeOrganizerViewModel model = new ViewModelProvider(organizer.getFragment()).get(LandscapeOrganizerViewModel.class);
        Fixtures.await(() -> model.getCategories().getValue().size() > 1);
        LandscapeOrganizerTest.row(organizer, categoryId).getChildAt(index).performClick();
        // The card is built from the organizer's started intent, so it gets the same extras a real
        // tap passes.
        return Robolectric.buildActivity(LandscapeCardActivity.class, shadowOf(organizer).getNextStartedActivity()).setup().get();
    }

    @Test
    public void shareFromTheCardSendsAChooserWithTheCoverAndTheLink() throws Exception {
        Fixtures.serve();
        HostFixture.load();
        File mine = new File(RuntimeEnvironment.getApplication().getFilesDir(), "landscape/photo_1");
        mine.mkdirs();
        // A small 64 by 48 JPEG written as the photo file gives the author landscape a cover to
        // share.
        try (FileOutputStream out = new FileOutputStream(new File(mine, LandscapeLoadTask.PHOTO_FILE))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        AuthorLandscapes.INSTANCE.add("file://" + mine.getPath());
        // a featured (bundled) landscape, a server one and a photo landscape of mine, which has no link
        String[][] cases = {{"native", "Valley", "valley_cover"}, {"near", "Fjord", "fjord/photo.jpg"}, {"author", null, "photo_1/photo.jpg"}};
        for (String[] c : cases) {
            // The native row's second item, index 1, is the valley landscape; the other rows use
            // their first item.
            LandscapeCardActivity card = openCard(c[0], c[0].equals("native") ? 1 : 0);
            card.getFragment().onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
            // a second tap while the server landscape's share waits for its files is ignored
            if (c[0].equals("near")) card.getFragment().onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
            // Polling covers a share whose chooser starts later than the menu call.
            Fixtures.await(() -> shadowOf(card).peekNextStartedActivity() != null);
            Intent chooser = shadowOf(card).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            Uri cover = share.getParcelableExtra(Intent.EXTRA_STREAM);
            // Every cover goes through the app's file provider authority, whatever kind of
            // landscape it comes from.
            assertEquals("yo.app.fileprovider", cover.getAuthority());
            assertTrue(cover.getPath(), cover.getPath().contains(c[2]));
            String text = share.getStringExtra(Intent.EXTRA_TEXT);
            // The photo landscape must share no text; the others must quote their name followed by
            // the share link.
            assertTrue(text, c[1] == null ? text == null : text.contains("\"" + c[1] + "\" https://landscape.example/s/"));
        }
    }
}
