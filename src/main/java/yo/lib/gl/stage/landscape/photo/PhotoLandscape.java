package yo.lib.gl.stage.landscape.photo;

import android.graphics.Bitmap;

import core.gl.display.Texture;
import core.gl.display.TextureObject;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.Quad;
import rs.lib.mp.display.Stage;
import yo.lib.gl.effects.water.real.WaterLayer;
import yo.lib.gl.effects.water.real.WaterLayerLoadTask;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * A landscape made of a photo: the picture is the land, lit by the stage's light and hazed as
 * seen from PHOTO_DISTANCE; when its manifest has water, the water layer lies over the picture
 * and its wave animation loads once the landscape is opened.
 */
public class PhotoLandscape extends Landscape {
    private static final float PHOTO_DISTANCE = 500;
    private final Texture texture;
    private WaterLayer water;

    /**
     * The short id of a server photo landscape: the last part of its address.
     */
    public static String parseShortId(String landscapeId) {
        // The last part of the address: ".../l/abc" gives "abc". An id without a slash is returned
        // whole.
        return landscapeId.substring(landscapeId.lastIndexOf('/') + 1);
    }

    public PhotoLandscape(YoStage yostage, LandscapeInfo info, Bitmap photo) {
        super(yostage);
        this.info = info;
        texture = new Texture(yostage.getRenderer().getTextureCache());
        texture.setPixelBuffer(photo, info.getId(), true);
        Container land = new Container();
        land.name = "land";
        Quad picture = new Quad(texture);
        // The StaticObjectPart below finds the picture by this name inside the land's container.
        picture.name = "photo";
        land.addChild(picture);
        view.content.addChild(land);
        // The land is sized in picture pixels, which the view fits to its width.
        view.land = new LandPart(photo.getWidth(), photo.getHeight());
        view.land.add(new StaticObjectPart("photo", PHOTO_DISTANCE));
        if (info.getManifest().getWater() != null) {
            water = new WaterLayer(view);
            // The water is as large as the picture and, added after it, lies over it.
            water.setSize(photo.getWidth(), photo.getHeight());
            land.addChild(water);
        }
    }

    /**
     * The water draws on the GL thread into a texture as large as the picture, made once the
     * landscape reaches the stage.
     */
    @Override
    protected void onStageChange(Stage stage) {
        // The texture is made only once, on the first stage the landscape reaches.
        if (stage != null && water != null && water.getScreenTextureObject() == null) {
            water.setScreenTextureObject(new TextureObject(stage.getRenderer(), view.land.getWidth(), view.land.getHeight()));
        }
        super.onStageChange(stage);
    }

    @Override
    public void opened() {
        if (water != null) {
            // Every call starts a new load.
            new WaterLayerLoadTask(water).start();
        }
    }

    @Override
    protected void doDispose() {
        // The photo texture is released before the rest of the landscape.
        texture.dispose();
        super.doDispose();
    }
}
