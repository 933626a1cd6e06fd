/*
 * Shows the current precipitation chance as a caption and a whole-number percentage, and hides
 * them when no chance is known. The constructor builds both labels in a wrapping container,
 * subscribes to the location model's changes and runs a first refresh. updateChance and
 * onDisplayModeChange refresh the same way, and dispose unsubscribes. Each refresh decides
 * visibility first, invalidating the host only when it flips, and updates the text only while
 * shown.
 */
package yo.stage.hud;

import app.res.weather.model.data.precipitation.PrecipitationValue;
import mobile.app.App;

import rs.lib.gl.ui.DisplayContainer;
import rs.lib.gl.ui.UiContainer;
import rs.lib.gl.ui.HudButton;
import rs.lib.gl.ui.LayoutContainer;
import rs.lib.gl.ui.layout.ContainerOptions;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.ui.style.Theme;
import rs.lib.util.MiscUtils;

import lib.core.AppLog;

public class PrecipitationChanceHud {
    private HudButton captionLabel;
    private HudButton valueLabel;
    private final EventListener weatherChangeListener = (EventListener<Event>) event -> onWeatherChanged(event);
    private LayoutContainer container;
    private StageScreen host;

    public PrecipitationChanceHud(StageScreen host) {
        this.host = host;

        Theme theme = host.getStage().getTheme();

        ContainerOptions cOptions = new ContainerOptions();
        cOptions.wrap = true;
        DisplayContainer content = new DisplayContainer(cOptions);
        HudButton captionLabel = new HudButton();
        captionLabel.name = "yo-transparent-button";
        this.captionLabel = captionLabel;
        captionLabel.supportsRtl = true;
        // The caption is not interactive and has no gap, so it only shows text.
        captionLabel.setInteractive(false);
        captionLabel.init();
        captionLabel.setGap(0);
        captionLabel.getTextField().setFontStyle(theme.getFontManager().getSmallFontStyle());
        content.addChild(captionLabel);

        HudButton valueLabel = new HudButton();
        valueLabel.supportsRtl = true;
        valueLabel.name = "yo-transparent-button";
        this.valueLabel = valueLabel;
        valueLabel.init();
        // A minimum width and padding of zero let the value label shrink to its text.
        valueLabel.setMinWidth(0);
        valueLabel.setPadding(0);
        valueLabel.getTextField().setFontStyle(theme.getFontManager().getSmallFontStyle());
        content.addChild(valueLabel);

        container = new LayoutContainer(content);
        container.name = "precipitationChance";
        container.supportsRtl = true;
        container.setInteractive(false);
        // Starts hidden; the refresh at the end of the constructor shows it when the conditions
        // hold, which also invalidates the host.
        container.setVisible(false);

        host.getApp().getWeatherModel().getLocationModel().onChange.add(weatherChangeListener);

        container.setVisible(false);

        refreshChance();
    }

    private void onWeatherChanged(Event event) {
        refreshChance();
    }

    private void refreshChance() {
        App app = host.getApp();
        PrecipitationValue precipitation = app.getWeatherModel().getLocationModel().weather.current.precipitation;
        // A missing chance becomes NaN, which fails the show test below.
        float chance = precipitation.hasChance() ? precipitation.chance : Float.NaN;

        // Shown only with a known chance, weather info and full HUD enabled, no live transition
        // pending and the host in mode 0.
        boolean show = !Float.isNaN(chance) && !AppLog.noWeatherInfo && !AppLog.minimalHud && !app.getTimeController().isLiveTransitionPending() && host.getMode() == 0;
        if (container.isVisible() != show) {
            container.setVisible(show);
            host.invalidate();
        }
        // While hidden, the labels keep their previous text.
        if (!show) return;

        String caption;
        // Any type other than rain or snow gets the generic precipitation caption.
        if (MiscUtils.equalsNullSafe(precipitation.type, "rain")) {
            caption = Localization.translate("Rain chance");
        } else if (MiscUtils.equalsNullSafe(precipitation.type, "snow")) {
            caption = Localization.translate("Snow chance");
        } else {
            caption = Localization.translate("Precipitation chance");
        }
        captionLabel.setText(caption);

        // The chance is scaled by 100: 0.374 becomes 37.4, which rounds to 37 and shows as 37%.
        String value = (int) Math.round(chance*100) + "%";
        valueLabel.setText(value);
    }

    public void dispose() {
        // Removes the listener added in the constructor; without this the location model keeps
        // calling into this hud.
        host.getApp().getWeatherModel().getLocationModel().onChange.remove(weatherChangeListener);
    }

    public UiContainer getContainer() {
        return container;
    }

    public void updateChance() {
        refreshChance();
    }

    /**
     * The chance shows only in display mode 0.
     */
    public void onDisplayModeChange() {
        refreshChance();
    }
}
