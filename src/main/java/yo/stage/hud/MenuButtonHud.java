/*
 * Wires the menu button held by the HudHost's menu-button slot. initLayout sizes and styles it,
 * sets its icon and subscribes the click and added-to-stage listeners; it must run before dispose,
 * which reads the button. The first time the button reaches a stage it may start a promo
 * highlight. A click stops any highlight and posts the menu work to the app thread controller,
 * where it notifies the fragment's notification controller and can mark the first-start stamp
 * handled. dispose stops a running highlight and detaches both listeners.
 */
package yo.stage.hud;

import rs.lib.gl.texture.TextureAtlas;
import rs.lib.gl.ui.DefaultSkin;
import rs.lib.gl.ui.HudButton;
import rs.lib.mp.DebugFlags;
import rs.lib.util.MiscUtils;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import app.res.images.AppResources;

import kit.android.AppContext;
import lib.core.AppLog;
import core.app.display.IconDrawable;

import kotlin.Unit;

import yo.activity.MainFragment;
import yo.host.AppHost;
import yo.host.status.AppStatusTracker;
import yo.host.startup.LocationBootstrap;
import yo.host.startup.prefs.HostUtils;
import yo.host.startup.prefs.Prefs;

public class MenuButtonHud {
    private EventListener addedToStageListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Removes itself at once, so the promo check runs only the first time the button is
            // added to a stage.
            button.getOnAddedToStage().remove(addedToStageListener);
            boolean needPromo = false;
            AppStatusTracker appStatus = AppHost.getInstance().getAppStatus();
            boolean isFirstAppStart = appStatus.isFirstStart();
            // Outside a first start the stamp is not read; the first-start test below already
            // fails in that case.
            boolean isPromoHandled = isFirstAppStart ? HostUtils.isHandled(appStatus.getStamp()) : false;

            // The highlight needs all of these: settings enabled, menu promo enabled and pending,
            // a first start, and a stamp not yet handled.
            if (AppHost.getInstance().getModel().getSettings().isEnabled()
                    && Prefs.isMenuPromoEnabled()
                    && Prefs.isMenuPromoPending() && appStatus.isFirstStart() && !isPromoHandled) {
                needPromo = true;
            }
            if (needPromo) {
                DefaultSkin skin = (DefaultSkin) button.getDefaultSkin();
                skin.startHighlight();
            }
        }
    };

    private EventListener clickListener = new EventListener<Event>() {
        private Unit openMenu() {
             // The work is posted, so dispose may have run before it executes; then it does
             // nothing.
             if (disposed) {
                 return null;
             }
             MainFragment fragment = (MainFragment) host.getApp().getFragment();
             // A missing fragment is reported as an error that includes whether the app is
             // disposing.
             if (fragment == null) {
                 throw new IllegalStateException("fragment is null, app.isDisposing()=" + host.getApp().isDisposing());
             }
            fragment.getNotificationController().onMenuClick();

            AppStatusTracker appStatus = AppHost.getInstance().getAppStatus();

            String stamp = appStatus.getStamp();
            AppHost.getInstance().getModel();
            // On a free-edition first start, the first click marks the stamp handled, so later
            // promo checks for that stamp skip the highlight.
            boolean markHandled = (LocationBootstrap.isFreeEdition() && appStatus.isFirstStart()) && !HostUtils.isHandled(stamp);
            if (markHandled) {
                HostUtils.markHandled(stamp);
            }
            return null;
        }
         @Override
        public void onEvent(Event event) {
            // A click ends any promo highlight at once, before the posted menu work runs.
            DefaultSkin skin = (DefaultSkin) button.getDefaultSkin();
            if (skin.isHighlighted()) {
                skin.stopHighlight();
            }
            AppContext.getInstance().threadController.post(new MenuUpdateTask(this::run));
        }

        public Unit run() {
            openMenu();
            return null;
        }
    };
    private boolean disposed;

    private HudButton button;
    private HudHost host;

    public MenuButtonHud(HudHost owner) {
        this.host = owner;
    }

    public void dispose() {
        this.disposed = true;
        // Only a button still on a stage has its highlight stopped; a failure there is rethrown in
        // debug builds and logged otherwise.
        if (button.getStage() != null) {
            DefaultSkin skin = (DefaultSkin) button.getDefaultSkin();
            if (skin.isHighlighted()) {
                try {
                    skin.stopHighlight();
                } catch (Exception e) {
                    String error = "Unexpected crash, cause...\n" + MiscUtils.stackTraceOf(e);
                    if (DebugFlags.isDebug) {
                        throw new RuntimeException(error);
                    } else {
                        AppLog.error(error);
                    }
                }
            }
        }
        // The button is the host's and may outlive this hud, so the hud's listeners leave it.
        button.onClick.unsubscribe(clickListener);
        button.getOnAddedToStage().remove(addedToStageListener);
        button = null;
    }

    public void initLayout() {
        float scale = host.getApp().getStageView().renderer.getStage().getTheme().scale;
        TextureAtlas atlas = AppResources.getInstance().uiAtlas;
        button = host.getMenuButtonSlot().button;
        // In view mode 2 the button is hidden but still sized, styled and subscribed.
        if (host.getApp().getViewMode() == 2) {
            button.setVisible(false);
        }
        // Icon size is the host's iconSize times the theme scale: an iconSize of 24 at scale 2
        // gives 48.
        button.setIconWidth(host.iconSize * scale);
        button.setIconHeight(host.iconSize * scale);
        button.setWidth(host.getMenuButtonSlot().width);

        IconDrawable drawable = new IconDrawable(atlas.getTexture("ic_more_vert_white_24dp"));
        button.setIcon(drawable);

        button.setColorStyle("alpha");
        button.onClick.subscribe(clickListener);
        button.getOnAddedToStage().add(addedToStageListener);
    }

}
