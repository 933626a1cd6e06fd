package yo.stage.hud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;

import lib.weather.WeatherCache;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import rs.lib.gl.ui.HudButton;
import rs.lib.mp.display.Container;
import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.time.Moment;
import yo.activity.MainScreenFixture;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.LocationModel;
import yo.lib.mp.model.weather.WeatherManager;
import yo.lib.mp.model.weather.WeatherRequest;
import yo.lib.mp.model.weather.cache.WeatherRecord;

@RunWith(RobolectricTestRunner.class)
public class StageScreenTest {
    /**
     * A new fixture per test, so the taps and time scrubs of one test don't carry into the next.
     */
    private MainScreenFixture f;
    private MainStageScreen screen;

    @Before
    public void setUp() throws Exception {
        f = new MainScreenFixture();
        screen = f.host().stageScreen;
    }

    @Test
    public void theStageScreenShowsTheLandscapeWithItsHud() throws Exception {
        assertSame(screen, screen.getStage().getChildren().get(0));
        // The fixture's screen is 480 wide; the positions below are measured against that, so the
        // menu button lies past x 240.
        assertEquals(480, screen.getWidth(), 0);
        assertNotNull(screen.getYostage().getLandscape());
        // The hud is later in the children than the stage, which puts it on top.
        assertTrue(screen.getChildren().indexOf(screen.getHud()) > screen.getChildren().indexOf(screen.getYostage()));
        // the header names the place (the home this machine's address gives); the menu button shows
        // its icon at the top right
        assertEquals("London", screen.getHeaderController().getLabel().getLabel().getText());
        HudButton menu = screen.getMenuButtonSlot().button;
        assertSame(screen.getHud(), menu.parent);
        assertTrue(menu.getX() > 480 / 2f);
        // live, so the LIVE button waits out of sight
        assertEquals(480, screen.getLiveButtonController().getContainer().getX(), 0);
        // display mode 2 shows the landscape without the controls
        screen.setMode(2);
        assertEquals(2, screen.getApp().getViewMode());
    }

    @Test
    public void aTapOnLiveAfterATimeScrubGoesLive() throws Exception {
        Moment moment = f.fragment.getModel().getMomentModel().moment;
        screen.getLiveButtonController().forceRefresh(); // live: nothing changes, and the scrub still slides
        // A 200 px drag to the right scrubs time, so the moment is no longer live and the LIVE
        // button slides in from x 480.
        f.touch(MotionEvent.ACTION_DOWN, 100, 400);
        f.touch(MotionEvent.ACTION_MOVE, 150, 400);
        f.touch(MotionEvent.ACTION_MOVE, 300, 400);
        f.touch(MotionEvent.ACTION_UP, 300, 400);
        assertFalse(moment.isLive());
        LiveButtonHud live = screen.getLiveButtonController();
        f.await(() -> live.getContainer().getX() < 480);

        // Tapping it goes live again, and the button slides back to 480, out of sight.
        f.tap(live.getLiveButton());
        assertTrue(moment.isLive());
        f.await(() -> live.getContainer().getX() == 480);
    }

    @Test
    public void aDisposedMenuHudLeavesTheHostsButton() throws Exception {
        // A second menu hud on the same screen, disposed at once; the screen's button must keep
        // working after it.
        MenuButtonHud gone = new MenuButtonHud(screen);
        gone.initLayout();
        gone.dispose();
        f.frame(); // the button laid out again
        HudButton menu = screen.getMenuButtonSlot().button;
        // the screen's own hud still opens the menu; the disposed one hears nothing
        f.tap(menu);
        f.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
    }

    @Test
    public void aDoubleTapReachesTheStageScreensCommand() {
        ArrayList<Boolean> consumed = new ArrayList<>();
        screen.getStageTouchController().onDoubleTouch.add(e -> consumed.add(e.consumed));
        for (int tap = 0; tap < 2; tap++) {
            f.touch(MotionEvent.ACTION_DOWN, 200, 400);
            f.touch(MotionEvent.ACTION_UP, 200, 400);
            // 100 ms between the taps keeps them close enough to count as one double tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // the stage screen's beta command, first of the listeners, takes it
        assertEquals("[true]", consumed.toString());
    }

    @Test
    public void aPullPastTheThresholdAsksForAWeatherReload() throws Exception {
        LocationModel place = f.fragment.getModel().getLocationModel();
        WeatherRequest request = place.getManager().createRequest(place.location.getId(), "current");
        WeatherCache cache = WeatherManager.getCache();
        // Wait for the first weather, so there is a download time to compare against.
        f.await(() -> cache.findRecord(request) != null);
        long before = cache.findRecord(request).getDownloadTime();

        // 40 dp is not far enough
        f.touch(MotionEvent.ACTION_DOWN, 240, 300);
        f.touch(MotionEvent.ACTION_MOVE, 240, 320);
        f.touch(MotionEvent.ACTION_MOVE, 240, 340);
        f.touch(MotionEvent.ACTION_UP, 240, 340);
        // Time for a reload to start, had the short pull asked for one.
        Thread.sleep(200);
        f.frame();
        assertEquals(before, (long) cache.findRecord(request).getDownloadTime());

        f.touch(MotionEvent.ACTION_DOWN, 240, 300);
        f.touch(MotionEvent.ACTION_MOVE, 240, 320);
        // This pull goes 100 px, to 400, past the threshold.
        f.touch(MotionEvent.ACTION_MOVE, 240, 400);
        f.touch(MotionEvent.ACTION_UP, 240, 400);
        f.await(() -> cache.findRecord(request).getDownloadTime() > before);
    }

    /**
     * Puts current and forecast weather for this hour into the cache and reloads the place's data;
     * chance is spliced into the first interval as raw JSON, either empty or a leading comma and a
     * field.
     */
    private void forecast(String chance) throws Exception {
        LocationModel place = f.fragment.getModel().getLocationModel();
        LocationManager manager = place.getManager();
        String id = place.location.getId();
        // The current hour, so the first interval covers now and the second starts 3 hours on.
        Instant hour = Instant.now().truncatedTo(ChronoUnit.HOURS);
        WeatherCache cache = WeatherManager.getCache();
        cache.put(new WeatherRecord(manager.createRequest(id, "current"),
                JsonHelper.parseJsonObject("{\"weather\": {\"time\": \"" + hour + "\", \"precipitation\": \"rain\"}}"), System.currentTimeMillis()));
        cache.put(new WeatherRecord(manager.createRequest(id, "forecast"), JsonHelper.parseJsonObject("{\"intervals\": ["
                + "{\"time\": \"" + hour + "\", \"precipitation\": \"rain\"" + chance + "},"
                + "{\"time\": \"" + hour.plus(3, ChronoUnit.HOURS) + "\", \"precipitation\": \"none\"}]}"), System.currentTimeMillis()));
        place.location.data.load(manager);
        // A frame, so the hud picks up the new data.
        f.frame();
    }

    @Test
    public void thePrecipitationChanceShowsTheForecastsValueAndHidesWithoutOne() throws Exception {
        PrecipitationChanceHud hud = screen.getPrecipitationChanceController();
        forecast(", \"precipitation_chance\": 0.355");
        assertTrue(hud.getContainer().isVisible());
        Container labels = (Container) hud.getContainer().getChildren().get(0);
        assertEquals("Rain chance", ((HudButton) labels.getChildren().get(0)).getLabel().getText());
        // 0.355 is shown rounded, as 36%.
        assertEquals("36%", ((HudButton) labels.getChildren().get(1)).getLabel().getText());

        forecast("");
        assertFalse(hud.getContainer().isVisible());
    }
}
