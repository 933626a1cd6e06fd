/*
 * Draws the view from three quads: a view-sized sky tinted by the ambient light, and a sun and a
 * moon centred on points the sky model gives. reflectSky redoes all of it when attached, on each
 * sky-model change and after each layout. The sky-model listener is added only after the base
 * attach and removed before the base detach.
 */
package yo.lib.gl.stage.landscape;

import kit.lib.color.ColorUtil;
import rs.lib.gl.texture.TextureAtlas;
import rs.lib.mp.display.Point;
import rs.lib.mp.display.Quad;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.sky.model.SkyModel;

/**
 * The landscape shown when there is none: only the sky, lit by the stage's light, with the sun
 * and the moon (from the sky atlas once it is loaded).
 */
public class SkyLandscape extends Landscape {
    private static final int SKY_COLOR = 0x6fa6dc;
    private final Quad sky = new Quad();
    private final Quad sun = new Quad();
    private final Quad moon = new Quad();
    private final EventListener<DeltaEvent> onSkyChange = e -> reflectSky();

    public SkyLandscape(YoStage yostage) {
        super(yostage);
        info = new LandscapeInfo("#sky");
        sun.setSize(40, 40);
        sun.setColor(0xfff4b0);
        moon.setSize(34, 34);
        moon.setColor(0xe0e0e8);
        view.content.addChild(sky);
        view.content.addChild(moon);
        view.content.addChild(sun);
    }

    @Override
    public void attach(LandscapeInfo info) {
        super.attach(info);
        // reflectSky runs at once, so the quads match the stage before the first sky change
        // arrives.
        view.getSkyModel().onChange.add(onSkyChange);
        reflectSky();
    }

    @Override
    public void detach() {
        view.getSkyModel().onChange.remove(onSkyChange);
        super.detach();
    }

    @Override
    protected void doLayout() {
        super.doLayout();
        reflectSky();
    }

    private void reflectSky() {
        TextureAtlas atlas = yostage.getTextureController().skyAtlasTask.getAtlas();
        // The sun's texture serves as the flag, so the atlas is read only the first time it is
        // available; until then the sun and moon keep only their colours.
        if (atlas != null && sun.getTexture() == null) {
            sun.setTexture(atlas.getTexture("sun"));
            moon.setTexture(atlas.getTexture("moon"));
        }
        SkyModel skyModel = view.getSkyModel();
        // The sky quad is resized on every call, so it keeps up with a new layout.
        sky.setSize(view.getWidth(), view.getHeight());
        sky.setColor(ColorUtil.multiply(SKY_COLOR, yostage.getStageModel().light.getAmbientLightColor()));
        Point p = new Point();
        skyModel.getSunPointInsideStage(p);
        center(sun, p);
        // From the first reflectSky on, this replaces the sun colour set in the constructor; the
        // moon keeps its constructor colour.
        sun.setColor(skyModel.getSunColor());
        skyModel.getMoonPointInsideStage(p);
        center(moon, p);
    }

    private void center(Quad body, Point global) {
        // The sky model gives stage points, so they are mapped into the content's space, and half
        // the size is taken off to centre the quad: a 40×40 sun at local (100, 50) is placed at
        // (80, 30).
        Point local = view.content.globalToLocal(global, new Point());
        body.setX(local.x - body.getWidth() / 2);
        body.setY(local.y - body.getHeight() / 2);
    }
}
