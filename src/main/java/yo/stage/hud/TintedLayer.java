/*
 * A pull indicator built from two atlas icons, a background and a foreground centred on it, both
 * tinted from the stage theme. doInit lays them out and puts the pivot at the centre, so rotation
 * turns the layer about its middle. Colours are applied when the layer joins a stage and on each
 * theme change while it stays there. Leaving the stage drops the theme listener.
 */
package yo.stage.hud;

import app.res.images.AppResources;
import core.app.display.IconDrawable;

import rs.lib.gl.texture.TextureAtlas;
import rs.lib.gl.ui.UiContainer;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.ui.style.Theme;

public class TintedLayer extends UiContainer {
    public IconDrawable backgroundImage;
    public IconDrawable foregroundImage;
    private EventListener themeChangeListener = event -> updateColor();

    /**
     * The pull indicator's pictures, from the HUD's atlas: a disc with an arrow on it.
     */
    public TintedLayer() {
        TextureAtlas atlas = AppResources.getInstance().uiAtlas;
        backgroundImage = new IconDrawable(atlas.getTexture("ic_refresh_background"));
        foregroundImage = new IconDrawable(atlas.getTexture("ic_refresh_arrow"));
    }

    private void updateColor() {
        // Reads the stage's theme, so it is reached only from doStageAdded or from the theme
        // listener attached there.
        Theme theme = this.getStage().getTheme();
        int color = theme.getInt("backgroundColor");
        float alpha = theme.getFloat("backgroundAlpha");
        this.backgroundImage.setColor(color);
        this.backgroundImage.setAlpha(alpha);
        color = theme.getInt("color");
        alpha = theme.getFloat("alpha");
        this.foregroundImage.setColor(color);
        // This foreground alpha is later overwritten by the pull progress, which multiplies it by
        // the same theme alpha.
        this.foregroundImage.setAlpha(alpha);
    }

    @Override
    protected void doInit() {
        this.backgroundImage.setFiltering(1);
        this.addChild(this.backgroundImage);
        // The layer takes the background's size, and the centred pivot makes setRotation spin the
        // indicator in place.
        this.setSize(this.backgroundImage.getWidth(), this.backgroundImage.getHeight());
        this.setPivotX(this.backgroundImage.getWidth() / 2.0F);
        this.setPivotY(this.backgroundImage.getHeight() / 2.0F);
        this.foregroundImage.setFiltering(1);
        this.addChild(this.foregroundImage);
        // Centres the foreground: a 48-wide background and a 24-wide arrow put the arrow at x 12.
        this.foregroundImage.setX(this.backgroundImage.getWidth() / 2.0F - this.foregroundImage.getWidth() / 2.0F);
        this.foregroundImage.setY(this.backgroundImage.getHeight() / 2.0F - this.foregroundImage.getHeight() / 2.0F);
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // Subscribed on each stage add and removed on stage removal, so the theme holds the
        // listener only while the layer is attached.
        this.getStage().getTheme().getOnChange().add(this.themeChangeListener);
        this.updateColor();
    }

    @Override
    protected void doStageRemoved() {
        // StatusActionCallback is not here; see below.
        super.doStageRemoved();
        this.getStage().getTheme().getOnChange().remove(this.themeChangeListener);
    }
}
