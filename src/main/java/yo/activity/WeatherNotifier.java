package yo.activity;

import mobile.app.view.stage.StageHost;
import mobile.domain.model.app.landscape.LandscapeUrls;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ObjectEvent;
import rs.lib.mp.locale.Localization;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.mp.model.location.LocationDelta;

/**
 * Tells over the stage that the weather came, after the user asked for it (expectUpdate()).
 */
public class WeatherNotifier {
    private final MainFragment fragment;
    private boolean expecting;
    private boolean started;
    /**
     * Only a change with an id counts as weather come; the flag clears, so one request gives one
     * message.
     */
    private final EventListener<Event> onPlaceChange = e -> {
        LocationDelta delta = (LocationDelta) ((ObjectEvent) e).data;
        if (expecting && delta.id != null) {
            expecting = false;
            show(Localization.get("Weather updated"));
        }
    };

    public WeatherNotifier(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void start() {
        started = true;
        fragment.getModel().getLocationModel().onChange.add(onPlaceChange);
    }

    /**
     * The next weather to come was asked for.
     */
    public void expectUpdate() {
        // Before start() the listener isn't added, so a request then is dropped, not kept.
        expecting = started;
    }

    private void show(String text) {
        // host is read now, on the calling thread; only the toast goes to the GL thread.
        StageHost host = fragment.getAppController().getUi();
        fragment.getAppController().getGlThread().post(() -> host.stageScreen.showToast(text));
    }

    /**
     * The comments are on the card of the landscape shown.
     */
    public void openComment() {
        // The UI must be loaded; with no landscape or no info the card stays closed.
        Landscape landscape = fragment.getAppController().getUi().stage.getLandscape();
        if (landscape != null && landscape.info != null) {
            // The card opens from a link built from the id, the way the site's links open it; no
            // source is given.
            fragment.getShortcutController().openCard(LandscapeUrls.createUrl(landscape.info.getId()), null);
        }
    }

    /**
     * Asks for the weather again, as the user does.
     */
    public void runTest() {
        // Same path as a user request, so the result arrives through the same events.
        fragment.getAppController().updateWeather();
    }
}
