/*
 * Drives LandscapeOrganizerActivity under Robolectric against the served fixtures. open builds the
 * activity with a selectMode extra and waits until the view model lists more than one category.
 * row lays out the categories list and finds a category's inner list by its tag. The tests check
 * the listed categories and thumbnails, what a tap does in select mode and outside it, and how a
 * long press and the Edit button enter and leave edit mode.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import yo.app.R;
import yo.host.HostFixture;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.repository.AuthorLandscapes;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.mp.model.location.Fixtures;

@RunWith(RobolectricTestRunner.class)
public class LandscapeOrganizerTest {
    private LandscapeOrganizerActivity activity;
    private LandscapeOrganizerViewModel viewModel;

    @Before
    public void setUp() throws Exception {
        // Both the served fixtures and the loaded host are in place before any test opens the
        // activity.
        Fixtures.serve();
        HostFixture.load(); // the organizer reads the host's model
    }

    private void open(boolean selectMode) throws Exception {
        android.content.Intent intent = new android.content.Intent().putExtra("selectMode", selectMode);
        activity = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
        // The view model is scoped to the activity's fragment, so this provider returns the same
        // instance the fragment uses.
        viewModel = new ViewModelProvider(activity.getFragment()).get(LandscapeOrganizerViewModel.class);
        // open returns only once at least two categories are listed, since the tests read the
        // first two.
        Fixtures.await(() -> viewModel.getCategories().getValue().size() > 1);
    }

    /**
     * The organizer's row of the category, laid out.
     */
    public static RecyclerView row(Activity activity, String categoryId) {
        RecyclerView categories = activity.findViewById(R.id.categories_list);
        // A measure and layout at 1080 by 4000 pixels gives the RecyclerView a size so that it
        // creates child rows; idling the main looper then runs the posted work.
        categories.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        categories.layout(0, 0, 1080, 4000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A second pass lays out the rows whose data arrived during the idle.
        categories.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        categories.layout(0, 0, 1080, 4000);
        // Rows are matched by the tag of their inner list, which holds the category id. A row that
        // was not laid out is not among the children and ends in the AssertionError.
        for (int i = 0; i < categories.getChildCount(); i++) {
            RecyclerView list = categories.getChildAt(i).findViewById(R.id.list);
            if (list != null && categoryId.equals(list.getTag())) return list;
        }
        throw new AssertionError("no row " + categoryId);
    }

    @Test
    public void listsTheStandInsCategoriesWithThumbnails() throws Exception {
        open(false);
        List<CategoryViewItem> categories = viewModel.getCategories().getValue();
        assertEquals("native", categories.get(0).categoryId);
        assertEquals("Town", categories.get(0).items.get(0).name);
        assertEquals("random", categories.get(1).categoryId);
        RecyclerView featured = row(activity, "native");
        assertEquals(3, featured.getAdapter().getItemCount());
        // Thumbnails load asynchronously, so the row is looked up again on each poll until its
        // first item has a drawable.
        Fixtures.await(() -> ((ImageView) row(activity, "native").getChildAt(0).findViewById(R.id.thumbnail)).getDrawable() != null);
        assertEquals("Town", ((TextView) row(activity, "native").getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aTapOnALandscapeReturnsItsId() throws Exception {
        open(true);
        row(activity, "native").getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // In select mode the tap finishes with RESULT_OK and the landscape id as result data;
        // index 1 of the native row is the valley landscape.
        assertEquals(LandscapeInfo.NATIVE_PREFIX + "valley", shadowOf(activity).getResultIntent().getData().toString());
    }

    @Test
    public void aTapOutsideSelectModeOpensTheCard() throws Exception {
        open(false);
        row(activity, "native").getChildAt(0).performClick();
        // Outside select mode the tap starts the card activity with the item as a parcelable extra
        // and does not finish.
        android.content.Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals("yo.host.ui.landscape.card.LandscapeCardActivity", card.getComponent().getClassName());
        assertNotNull(card.getParcelableExtra("item"));
    }

    @Test
    public void aLongPressOnAFavouriteStartsEditMode() throws Exception {
        AuthorLandscapes.INSTANCE.add("file:///data/landscape/photo_1");
        open(false);
        // A long press on a native landscape is not consumed and starts no editing.
        assertFalse(row(activity, "native").getChildAt(0).performLongClick());
        assertFalse(viewModel.getEditor().isEditing());
        RecyclerView author = row(activity, "author");
        assertTrue(author.getChildAt(0).performLongClick());
        assertTrue(viewModel.getEditor().isEditing());
        assertTrue(activity.getFragment().doBackPressed());
        assertFalse(viewModel.getEditor().isEditing());
        // the category's Edit button starts edit mode again once it ended
        View edit = ((View) author.getParent()).findViewById(R.id.edit_button);
        edit.performClick();
        assertTrue(viewModel.getEditor().isEditing());
        assertTrue(activity.getFragment().doBackPressed());
        // The Edit button is enabled again after edit mode ends.
        assertTrue(edit.isEnabled());
    }
}
