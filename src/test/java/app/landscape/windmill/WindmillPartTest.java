/*
 * Builds a small display tree by hand, a windmill container holding a base quad and a wheel with a
 * body and a light, puts it under the landscape view's land container, then attaches a
 * WindmillPart by the windmill's name. StageFixture sets time, wind speed and direction and runs a
 * frame; Animator.stepAll advances the wheel at explicit clock values so its rotation can be
 * measured.
 */
package app.landscape.windmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import rs.lib.animator.Animator;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.Quad;
import yo.lib.gl.stage.StageFixture;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.LandscapeView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WindmillPartTest {
    /**
     * The part receives only the name "windmill", so every display object is named as it is made.
     */
    private static Container container(String name) {
        Container c = new Container();
        c.name = name;
        return c;
    }

    private static Quad quad(String name) {
        Quad q = new Quad();
        q.name = name;
        return q;
    }

    @Test
    public void theWheelTurnsWithTheWindAndItsLightShowsAtNight() throws Exception {
        StageFixture f = new StageFixture();
        // Loads a 400 by 800 landscape with an empty manifest before the view is read.
        f.run(new YoStageLandscapeSelectTask(f.yostage, StageFixture.landscape("mill", 400, 800, "{}")));
        LandscapeView view = f.yostage.getLandscape().getView();
        Container windmill = container("windmill");
        Container wheel = container("wheel");
        Quad base = quad("base");
        Quad light = quad("light");
        wheel.addChild(quad("body"));
        wheel.addChild(light);
        windmill.addChild(base);
        windmill.addChild(wheel);
        ((Container) view.content.getChildByNameOrNull("land")).addChild(windmill);
        // 3 m/s from the right of the view, at midnight
        f.setMoment(StageFixture.june21(0), 3, 90);
        f.frame();

        // Attached after the first frame, so the part starts with midnight conditions already in
        // place.
        view.land.add(new WindmillPart("windmill", 300));
        assertTrue(light.isVisible());
        assertNotNull(base.getColorTransform());
        long now = System.currentTimeMillis();
        // Stepping at now first fixes the start point, so the next step measures exactly 2000 ms.
        Animator.stepAll(now);
        float start = wheel.getRotation();
        Animator.stepAll(now + 2000);
        // 3 * 3 degrees a second, for 2 seconds
        assertEquals(Math.toRadians(18), wheel.getRotation() - start, 1e-5);

        // from the left the wheel turns back; by day its light is off
        f.setMoment(StageFixture.june21(12), 3, 270);
        f.frame();
        assertFalse(light.isVisible());
        Animator.stepAll(now + 3000);
        // After the reversal, one more second at 9 degrees a second backwards leaves 18 - 9 = 9
        // degrees net.
        assertEquals(Math.toRadians(9), wheel.getRotation() - start, 1e-5);
    }
}
