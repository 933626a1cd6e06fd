package yo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.styles.ActivityResultController.ActivityResult;
import rs.lib.mp.event.EventListener;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.host.ui.landscape.card.LandscapeCardFragment;
import yo.host.ui.landscape.repository.LandscapeItemFactory;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.location.LocationModel;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.mp.model.location.GeoLocationInfo;

/**
 * The landscape the main screen shows: it opens the landscape organizer and a landscape's card,
 * and shows the landscape they return (RESULT_OK, its id the data), as the place's own.
 */
public class LandscapeController {
    /**
     * The organizer and the card share this request code, so one handler serves both results.
     */
    public static final int ORGANIZER_REQUEST = 23;
    private MainFragment fragment;
    private final EventListener<ActivityResult> onResult = this::onLandscapeResult;

    public LandscapeController(MainFragment fragment) {
        this.fragment = fragment;
        // Registered once, at construction. Every result for this code then reaches
        // onLandscapeResult.
        fragment.getActivityResultController().register(ORGANIZER_REQUEST, onResult);
    }

    /**
     * The organizer and the card are screens of their own: nothing here waits for ready, a
     * start or a restore, and back is theirs.
     */
    public void onAppReady() {
    }

    public void restoreState() {
    }

    public void onStart() {
    }

    public boolean onBackPressed() {
        return false;
    }

    /**
     * The organizer, at a category and a landscape when given.
     */
    public void openLandscapeOrganizer(String categoryId, String landscapeId) {
        Intent intent = new Intent(fragment.getActivity(), LandscapeOrganizerActivity.class);
        putIds(intent, categoryId, landscapeId);
        launch(intent);
    }

    public void open(String categoryId, String landscapeId) {
        openLandscapeOrganizer(categoryId, landscapeId);
    }

    /**
     * The card's arguments (LandscapeCardFragment.createArgs) for the place shown.
     */
    public void openCard(String landscapeId) {
        Intent intent = new Intent(fragment.getActivity(), LandscapeCardActivity.class);
        LandscapeInfo info = LandscapeInfoCollection.getOrCreate(landscapeId);
        LocationModel model = fragment.getModel().getLocationModel();
        // The place's info must be known here, because its name is read without a check.
        intent.putExtras(LandscapeCardFragment.Companion.createArgs(model.getInfo().getName(), model.isGeoLocation(),
                LandscapeItemFactory.create("current", info, null), 1, null));
        launch(intent);
    }

    private void putIds(Intent intent, String categoryId, String landscapeId) {
        LocationModel model = fragment.getModel().getLocationModel();
        Bundle extras = new Bundle();
        extras.putString("categoryId", categoryId);
        extras.putString("landscapeId", landscapeId);
        // As in openCard, the place's info must be known here.
        extras.putString("locationName", model.getInfo().getName());
        extras.putBoolean("isGeoLocation", model.isGeoLocation());
        intent.putExtras(extras);
    }

    private void launch(Intent intent) {
        // Every launch marks the screen busy. The result undoes it only when its first argument is
        // true, so the two must stay paired.
        fragment.incrementBusy();
        fragment.getActivityResultController().launchForResult(ORGANIZER_REQUEST, fragment, intent);
    }

    private void onLandscapeResult(ActivityResult result) {
        if ((Boolean) result.args[0]) {
            fragment.decrementBusy();
        }
        // Anything but RESULT_OK, or OK without a data string, leaves the landscape as it was.
        if (result.resultCode == Activity.RESULT_OK && result.data != null && result.data.getDataString() != null) {
            showLandscape(result.data.getDataString());
        }
    }

    /**
     * Shows the landscape, as the place's own.
     */
    public void showLandscape(String landscapeId) {
        // The model records the choice first, so the place keeps this landscape. The stage then
        // loads it.
        fragment.getModel().getLocationModel().selectLandscape(landscapeId);
        fragment.getAppController().selectLandscape(landscapeId, true);
    }

    /**
     * Loads the landscape shown again, as after the photo editor changed it.
     */
    public void reloadLandscape() {
        GeoLocationInfo info = fragment.getModel().getLocationModel().getInfo();
        String id = info == null ? null : info.getLandscapeId();
        Landscape shown = fragment.getAppController().getUi().stage.getLandscape();
        // A landscape already on the stage wins over the place's stored id, unless it is an inner
        // one whose id starts with "#".
        if (shown != null && shown.info != null && !shown.info.getId().startsWith("#")) {
            id = shown.info.getId();
        }
        // The id is null when the place has no info and nothing suitable is shown.
        fragment.getAppController().selectLandscape(id, true);
    }

    public void dispose() {
        // After dispose, every method here would reach a null fragment.
        fragment = null;
    }
}
