package yo.host.ui.landscape.categoryitems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import yo.host.HostFixture;
import yo.host.ui.landscape.organizer.model.LocationAccessEvent;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeViewItem;
import yo.lib.mp.model.location.Fixtures;

@RunWith(RobolectricTestRunner.class)
public class CategoryItemsViewModelTest {
    @Test
    public void loadsACategoryFromTheShowcaseAndOpensACard() throws Exception {
        Fixtures.serve();
        // the view model reads the host's settings
        HostFixture.load();
        CategoryItemsViewModel model = new CategoryItemsViewModel(RuntimeEnvironment.getApplication());
        Bundle args = new Bundle();
        args.putParcelable("categoryItem", new CategoryViewItem("mountains", "Mountains"));
        args.putString("locationName", "Oxford");
        model.startWithArgs(args);
        assertTrue(model.getLoadingLiveData().getValue());
        Fixtures.await(() -> !model.getLoadingLiveData().getValue());
        List<LandscapeViewItem> items = model.getItemsLiveData().getValue();
        assertEquals(2, items.size());
        assertEquals("Alps", items.get(0).name);
        assertTrue(items.get(0).premium);

        List<LocationAccessEvent> opened = new ArrayList<>();
        model.navigateEvents.add(opened::add);
        model.onItemClick(1, items.get(1));
        assertEquals(1, opened.size());
        assertEquals(1, opened.get(0).requestCode);
        assertEquals("Oxford", opened.get(0).extras.getString("locationName"));
        LandscapeViewItem item = opened.get(0).extras.getParcelable("item");
        assertEquals(items.get(1).landscapeId, item.landscapeId);
        assertFalse(model.onItemLongClick(0, items.get(0)));
    }
}
