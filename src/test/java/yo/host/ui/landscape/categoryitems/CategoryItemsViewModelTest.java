/*
 * Exercises CategoryItemsViewModel without a UI. start builds it with a category and a location
 * name in its args, and the tests follow its loading flag, item list, navigation events and
 * editor. They cover loading a showcase category and opening a card, an editor result that reloads
 * the same items, and a delete from a list that was reloaded.
 */
package yo.host.ui.landscape.categoryitems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import yo.host.HostFixture;
import yo.host.ui.landscape.organizer.model.ActivityRequest;
import yo.host.ui.landscape.repository.AuthorLandscapes;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeViewItem;
import yo.lib.mp.model.location.Fixtures;

@RunWith(RobolectricTestRunner.class)
public class CategoryItemsViewModelTest {
    private static CategoryItemsViewModel start(CategoryViewItem category) {
        CategoryItemsViewModel model = new CategoryItemsViewModel(RuntimeEnvironment.getApplication());
        Bundle args = new Bundle();
        args.putParcelable("categoryItem", category);
        args.putString("locationName", "Oxford");
        model.startWithArgs(args);
        return model;
    }

    @Test
    public void loadsACategoryFromTheShowcaseAndOpensACard() throws Exception {
        Fixtures.serve();
        // the view model reads the host's settings
        HostFixture.load();
        CategoryItemsViewModel model = start(new CategoryViewItem("mountains", "Mountains"));
        // Loading is already true when start returns, so the load begins inside startWithArgs.
        assertTrue(model.getLoadingLiveData().getValue());
        Fixtures.await(() -> !model.getLoadingLiveData().getValue());
        List<LandscapeViewItem> items = model.getItemsLiveData().getValue();
        assertEquals(2, items.size());
        assertEquals("Alps", items.get(0).name);
        assertTrue(items.get(0).premium);

        List<ActivityRequest> opened = new ArrayList<>();
        model.navigateEvents.add(opened::add);
        // A click emits one ActivityRequest with request code 1, whose extras carry the location
        // name from the args and the clicked item.
        model.onItemClick(1, items.get(1));
        assertEquals(1, opened.size());
        assertEquals(1, opened.get(0).requestCode);
        assertEquals("Oxford", opened.get(0).extras.getString("locationName"));
        LandscapeViewItem item = opened.get(0).extras.getParcelable("item");
        assertEquals(items.get(1).landscapeId, item.landscapeId);
        // A long click on a showcase item is not consumed.
        assertFalse(model.onItemLongClick(0, items.get(0)));
    }

    @Test
    public void anEditorResultThatReloadsTheSameItemsEndsTheProgress() throws Exception {
        Fixtures.serve();
        HostFixture.load();
        CategoryItemsViewModel model = start(new CategoryViewItem("mountains", "Mountains"));
        Fixtures.await(() -> !model.getLoadingLiveData().getValue());
        LandscapeViewItem item = model.getItemsLiveData().getValue().get(1);
        // Request code 7 with RESULT_OK and a landscape id as data sets loading again; the await
        // shows loading ends even though the reload brings back the same items.
        model.onActivityResult(7, Activity.RESULT_OK, new Intent().setData(Uri.parse(item.landscapeId)));
        assertTrue(model.getLoadingLiveData().getValue());
        Fixtures.await(() -> !model.getLoadingLiveData().getValue());
    }

    @Test
    public void aDeleteAfterAReloadTakesTheDeletedLandscapeFromTheReloadedList() throws Exception {
        Fixtures.serve();
        HostFixture.load();
        String a = "file:///data/landscape/photo_a";
        String b = "file:///data/landscape/photo_b";
        AuthorLandscapes.INSTANCE.add(a);
        CategoryViewItem author = new CategoryViewItem("author", "My landscapes");
        // The category starts with only landscape a in its items.
        author.items = new ArrayList<>(List.of(new LandscapeViewItem("author", a)));
        CategoryItemsViewModel model = start(author);
        // the photo editor made another landscape: the reload brings both
        AuthorLandscapes.INSTANCE.add(b);
        // The result for b reloads the author category, which then lists both landscapes.
        model.onActivityResult(8, Activity.RESULT_OK, new Intent().setData(Uri.parse(b)));
        Fixtures.await(() -> model.getItemsLiveData().getValue().size() == 2);
        LandscapeViewItem item = model.getItemsLiveData().getValue().get(1);
        // After the reload a sits at index 1, so the delete has to find it in the reloaded list
        // and not at its old index 0.
        assertEquals(a, item.landscapeId);
        // A long click on an author landscape is consumed and starts editing; the click that
        // follows marks it, and confirming the delete leaves only b.
        assertTrue(model.onItemLongClick(1, item));
        model.onItemClick(1, item);
        model.getEditor().onDeleteConfirmed();
        assertEquals(1, model.getItemsLiveData().getValue().size());
        assertEquals(b, model.getItemsLiveData().getValue().get(0).landscapeId);
    }
}
