/*
 * Exercises the stage model through a StageFixture: each test sets a moment, wind or weather
 * through the fixture's moment model, then reads back deltas, colour transforms, the 2D wind speed
 * or the moon's height. setUp takes the model from the fixture's stage and runs one frame. It adds
 * the onChange listener only after that frame, so the deltas list starts from a settled model.
 * Changes set directly on the model are batched until the next frame, while changes that come
 * through the moment model appear on apply().
 */
package yo.lib.gl.stage.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import mp.core.model.weather.data.WeatherTask;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rs.lib.mp.astro.RiseSetTime;
import rs.lib.mp.display.Point;
import rs.lib.mp.event.Event;
import rs.lib.mp.time.TimeUtil;
import yo.lib.gl.stage.StageFixture;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.mp.model.location.Fixtures;
import yo.lib.mp.model.weather.WeatherRequest;

@RunWith(RobolectricTestRunner.class)
public class YoStageModelTest {
    private StageFixture f;
    private YoStageModel model;
    /**
     * Filled only by the listener added in setUp; JUnit builds a new instance for each test, so
     * every test starts with it empty.
     */
    private final ArrayList<YoStageModelDelta> deltas = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        f = new StageFixture();
        model = f.yostage.getStageModel();
        // This frame flushes whatever building the fixture changed, so those changes land before
        // the listener exists and are never counted.
        f.frame();
        model.onChange.add(e -> deltas.add((YoStageModelDelta) e.data));
    }

    @Test
    public void changesMadeTogetherComeAsOneDelta() {
        model.setViewDirection(90);
        model.setScreenTopY(10);
        model.setFun(false);
        // The setters only mark the model as changed; nothing is dispatched until a frame runs.
        assertTrue(deltas.isEmpty());
        f.frame();
        assertEquals(1, deltas.size());
        // All three setter changes arrive as a single delta flagged all.
        assertTrue(deltas.get(0).all);
        assertSame(model, deltas.get(0).model);

        // a moment change is applied with the moment model, at once
        f.momentModel.moment.setLocalTime(StageFixture.june21(12));
        model.apply();
        assertEquals(2, deltas.size());
        assertTrue(deltas.get(1).momentModelDelta.moment);
        // A second apply() with nothing new, and a later frame, add no delta because the moment
        // change was already consumed.
        model.apply();
        f.frame();
        assertEquals(2, deltas.size());
    }

    @Test
    public void theColourVectorTakesTheLightAndTheHazeOfTheDistance() {
        float[] v = new float[8];
        f.setMoment(StageFixture.june21(12), 0, 0);
        assertFalse(model.light.isDarkForHuman());
        model.findColorTransform(v, 0);
        // At noon, in clear air and at zero distance, each channel is multiplied by 255/256 with
        // alpha 1, and the added haze part is zero.
        float w = 255 / 256f;
        assertArrayEquals(new float[]{w, w, w, 1, 0, 0, 0, 0}, v, 1e-6f);
        // at the visibility (20 km in clear air) the haze takes 98% of the light
        model.findColorTransform(v, 20000);
        // 250/256 is about 0.977, the 98% haze share. The light channels keep 255·(1−cover)/256,
        // and the offset channels get the haze colour bytes scaled by cover.
        float cover = 250 / 256f;
        assertArrayEquals(new float[]{255 * (1 - cover) / 256, 255 * (1 - cover) / 256, 255 * (1 - cover) / 256, 1,
                0xb8 * cover / 255, 0xcc * cover / 255, 0xe0 * cover / 255, 0}, v, 1e-6f);

        // at midnight, dim moonlight; a "light" shines white
        f.setMoment(StageFixture.june21(0), 0, 0);
        assertTrue(model.light.isDarkForHuman());
        model.findColorTransform(v, 0);
        assertArrayEquals(new float[]{69 / 256f, 68 / 256f, 51 / 256f, 1}, java.util.Arrays.copyOf(v, 4), 1e-6f);
        // falling snow takes the moonlight greyer, as bright
        model.findColorTransform(v, 0, "air_snow");
        // With snow, the mean of red and blue stays (69+51)/2 = 60 over 256, within one step. Red
        // stays above blue, but the gap between them shrinks below 18/256.
        assertEquals((69 + 51) / 2 / 256f, (v[0] + v[2]) / 2, 1 / 256f);
        assertTrue(v[0] > v[2] && v[0] - v[2] < 18 / 256f);
        model.findColorTransform(v, 0, "light");
        assertEquals(w, v[0], 1e-6f);
        // Moving from noon to midnight changed the light, so the latest delta carries the light
        // flag.
        assertTrue(deltas.get(deltas.size() - 1).light);
    }

    @Test
    public void theWindIsSignedByItsSideOfTheView() {
        // With speed 5, a direction of 90 gives +5 and a direction of 270 gives −5: the sign
        // follows the side of the view.
        f.setMoment(StageFixture.june21(12), 5, 90);
        assertEquals(5, model.getWindSpeed2d(), 0);
        f.setMoment(StageFixture.june21(12), 5, 270);
        assertEquals(-5, model.getWindSpeed2d(), 0);
        // With no speed value, the gust of 7 is used, and it keeps the negative sign of direction
        // 270.
        f.momentModel.weather.wind.speed.setValue(Float.NaN);
        f.momentModel.weather.wind.gust.setValue(7);
        assertEquals(-7, model.getWindSpeed2d(), 0);
    }

    @Test
    public void theStandInsWindyOvercastRecordMovesTheWindAndDimsTheLight() throws Exception {
        // a January afternoon in Oxford, clear and calm
        f.setMoment(LocalDateTime.of(2024, 1, 15, 14, 0).toEpochSecond(ZoneOffset.UTC) * 1000, 0, 0);
        // The wind model follows the stage model's 2D wind, so it reads 0 while the moment is
        // calm.
        DynamicWindModel wind = new DynamicWindModel();
        wind.setStageModel(model);
        assertEquals(0xffffff, model.light.getAmbientLightColor());
        assertEquals(0, wind.getSpeed(), 0);

        // the stand-in's record of that afternoon, as the location takes it
        WeatherRequest request = new WeatherRequest("gn:2640729", "current", "metar");
        request.params = new HashMap<>();
        request.params.put("time", "2024-01-15T13:00:00Z");
        // The record is fetched by a task, stored in the location's weather and announced with a
        // change event. Only apply() then carries it into the stage model.
        WeatherTask task = new WeatherTask(request);
        f.run(task);
        f.momentModel.location.data.weather.setRecord(task.getRecord());
        f.momentModel.location.onChange.dispatch(Event.create());
        model.apply();

        assertEquals("overcast", model.getWeather().current.clouds.getValue());
        // Overcast dims the ambient light from white.
        assertEquals(0xb0b0b0, model.light.getAmbientLightColor());
        // from the south-west, to the left of a view to the south
        assertTrue(model.getWindSpeed2d() < -5);
        assertEquals(model.getWindSpeed2d(), wind.getSpeed(), 0);
        // Disposed so the wind model no longer follows this stage model.
        wind.dispose();
    }

    @Test
    public void theMoonFollowsItsOwnRiseAndSet() throws Exception {
        // A landscape with its horizon at y=300 gives the view a horizon to measure the moon
        // against.
        f.run(new YoStageLandscapeSelectTask(f.yostage, StageFixture.landscape("hill", 800, 600, "{\"horizonLevel\": 300}")));
        LandscapeView view = f.yostage.getLandscape().getView();
        // first quarter: in Oxford the moon rises after noon, under a high sun, and sets after midnight
        RiseSetTime moon = new RiseSetTime(Fixtures.oxford().getGeoPoint(), StageFixture.june21(12) - 7 * TimeUtil.DAY_MS, 1, "moonRiseSet");
        long half = 30 * 60000L;
        // Half an hour before and after the rise, then half an hour before and after the set.
        long[] times = {moon.rise - half, moon.rise + half, moon.set - half, moon.set + half};
        float[] heights = new float[4];
        Point p = new Point();
        for (int i = 0; i < 4; i++) {
            f.setMoment(TimeUtil.toLocal(times[i], 1), 0, 0);
            view.getSkyModel().getMoonPointInsideStage(p);
            // The horizon level minus the moon's y is positive when the moon stands above the
            // horizon on screen.
            heights[i] = view.getGlobalHorizonLevel() - p.y;
        }
        // below, then above the horizon; above, then below
        assertTrue(Arrays.toString(heights), heights[0] < 0 && heights[1] > 0 && heights[2] > 0 && heights[3] < 0);
    }
}
