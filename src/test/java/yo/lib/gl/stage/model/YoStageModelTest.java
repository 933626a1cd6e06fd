package yo.lib.gl.stage.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import yo.lib.gl.stage.StageFixture;

@RunWith(RobolectricTestRunner.class)
public class YoStageModelTest {
    private StageFixture f;
    private YoStageModel model;
    private final ArrayList<YoStageModelDelta> deltas = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        f = new StageFixture();
        model = f.yostage.getStageModel();
        f.frame();
        model.onChange.add(e -> deltas.add((YoStageModelDelta) e.data));
    }

    @Test
    public void changesMadeTogetherComeAsOneDelta() {
        model.setViewDirection(90);
        model.setScreenTopY(10);
        model.setFun(false);
        assertTrue(deltas.isEmpty());
        f.frame();
        assertEquals(1, deltas.size());
        assertTrue(deltas.get(0).all);
        assertSame(model, deltas.get(0).model);

        // a moment change is applied with the moment model, at once
        f.momentModel.moment.setLocalTime(StageFixture.june21(12));
        model.apply();
        assertEquals(2, deltas.size());
        assertTrue(deltas.get(1).momentModelDelta.moment);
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
        float w = 255 / 256f;
        assertArrayEquals(new float[]{w, w, w, 1, 0, 0, 0, 0}, v, 1e-6f);
        // at the visibility (20 km in clear air) the haze takes 98% of the light
        model.findColorTransform(v, 20000);
        float cover = 250 / 256f;
        assertArrayEquals(new float[]{255 * (1 - cover) / 256, 255 * (1 - cover) / 256, 255 * (1 - cover) / 256, 1,
                0xb8 * cover / 255, 0xcc * cover / 255, 0xe0 * cover / 255, 0}, v, 1e-6f);

        // at midnight, dim moonlight; a "light" shines white
        f.setMoment(StageFixture.june21(0), 0, 0);
        assertTrue(model.light.isDarkForHuman());
        model.findColorTransform(v, 0);
        assertArrayEquals(new float[]{69 / 256f, 68 / 256f, 51 / 256f, 1}, java.util.Arrays.copyOf(v, 4), 1e-6f);
        model.findColorTransform(v, 0, "light");
        assertEquals(w, v[0], 1e-6f);
        assertTrue(deltas.get(deltas.size() - 1).light);
    }

    @Test
    public void theWindIsSignedByItsSideOfTheView() {
        f.setMoment(StageFixture.june21(12), 5, 90);
        assertEquals(5, model.getWindSpeed2d(), 0);
        f.setMoment(StageFixture.june21(12), 5, 270);
        assertEquals(-5, model.getWindSpeed2d(), 0);
        f.momentModel.weather.wind.speed.setValue(Float.NaN);
        f.momentModel.weather.wind.gust.setValue(7);
        assertEquals(-7, model.getWindSpeed2d(), 0);
    }
}
