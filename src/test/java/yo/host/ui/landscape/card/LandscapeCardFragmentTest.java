/*
 * Drives a LandscapeCardActivity built from LandscapeCardFragment's arguments for one landscape
 * item, with fixtures served and the host loaded. open lays out the card's list so that its header
 * and rows bind. The tests check the header and the Open button, the comments header for a user
 * who is not logged in, and the delete action on a recent landscape.
 */
package yo.host.ui.landscape.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import app.comments.CommentsStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import yo.app.R;
import yo.host.HostFixture;
import yo.host.ui.landscape.repository.RecentLandscapes;
import yo.host.ui.landscape.view.LandscapeViewItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.mp.model.location.Fixtures;

@RunWith(RobolectricTestRunner.class)
public class LandscapeCardFragmentTest {
    @Before
    public void setUp() throws Exception {
        Fixtures.serve();
        // the card asks the host's licence whether a premium landscape is unlocked
        HostFixture.load();
    }

    private LandscapeCardActivity open(String category, String id) throws Exception {
        LandscapeViewItem item = new LandscapeViewItem(category, id);
        item.name = "Fjord";
        // item.name is set before createArgs, so the name travels with the item in the intent
        // extras.
        Intent intent = new Intent().putExtras(LandscapeCardFragment.Companion.createArgs("Oxford", false, item, 1, null));
        LandscapeCardActivity activity = Robolectric.buildActivity(LandscapeCardActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Without measure and layout the RecyclerView creates no child views, and the header views
        // would not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        return activity;
    }

    @Test
    public void showsItsHeaderAndOpensTheLandscape() throws Exception {
        String id = "http://appdata.weather-app.example/showcase/landscapes/fjord";
        LandscapeCardActivity activity = open("mountains", id);
        // The author view is polled for both presence and visibility, since it may not exist until
        // the header row is bound.
        Fixtures.await(() -> activity.findViewById(R.id.author) != null && activity.findViewById(R.id.author).getVisibility() == View.VISIBLE);
        assertEquals("N. Berg", ((android.widget.TextView) activity.findViewById(R.id.author)).getText().toString());
        Button open = activity.findViewById(R.id.button);
        assertEquals("Open", open.getText().toString());
        // Open finishes the card with RESULT_OK and the landscape id as data, the same form the
        // organizer returns for a pick.
        open.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getData().toString());
    }

    @Test
    public void aNewUserSeesLoginInTheCommentsHeader() throws Exception {
        // The comments stub is started before the card opens.
        CommentsStub.start();
        LandscapeCardActivity activity = open("native", LandscapeInfo.NATIVE_PREFIX + "valley");
        // the header is bound again once the comments are in
        Fixtures.await(() -> activity.findViewById(R.id.login) != null && activity.findViewById(R.id.login).getVisibility() == View.VISIBLE);
        // With no logged-in user the logout view stays hidden while login shows.
        assertEquals(View.GONE, activity.findViewById(R.id.logout).getVisibility());
    }

    @Test
    public void deletingARecentLandscapeFinishesWith11() throws Exception {
        RecentLandscapes.INSTANCE.add(LandscapeInfo.NATIVE_PREFIX + "town");
        LandscapeCardActivity activity = open("recent", LandscapeInfo.NATIVE_PREFIX + "town");
        // The delete action goes straight to the fragment through a RoboMenuItem, without
        // inflating the options menu.
        activity.getFragment().onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the confirm click before the result code
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After the delete the card's result code is 11, and the id is gone from RecentLandscapes.
        assertEquals(11, shadowOf(activity).getResultCode());
        assertFalse(RecentLandscapes.INSTANCE.ids().contains(LandscapeInfo.NATIVE_PREFIX + "town"));
    }
}
