/*
 * Builds and drives a LIVE button that is shown while the displayed moment is not live and hidden
 * once it is. The constructor puts the button in a container, subscribes to the location moment's
 * changes and passes this hud to LiveButtonInitTask on the app thread controller; dispose undoes
 * those subscriptions. Each moment change or display-mode change goes through refreshVisibility.
 * That method computes the wanted state and, only when it differs, sets the button's focusability
 * and slides the container to visibleX or hiddenX through animateX. Clicking the button returns
 * time to live, and language changes relabel it while the locale listener is resumed.
 */
package yo.stage.hud;

import mobile.app.model.AppModel;

import kit.android.AppContext;
import rs.lib.mp.DebugFlags;
import lib.core.AppLog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.animator.Animator;
import rs.lib.animator.ObjectAnimator;
import rs.lib.gl.ui.DisplayContainer;
import rs.lib.gl.ui.UiContainer;
import rs.lib.gl.ui.HudButton;
import rs.lib.gl.ui.layout.ContainerOptions;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.Localization;

import yo.activity.MainFragment;

public class LiveButtonHud {
    /**
     * On any event, opens the weather report dialog through the app thread controller, casting the
     * app's fragment to MainFragment.
     */
    private final EventListener reportWeatherListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            AppContext.getInstance().threadController.execute(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    ((MainFragment) LiveButtonHud.this.host.getApp().getFragment()).showWeatherReportDialog();
                    return null;
                }
            });
        }
    };
    /**
     * Moment changes reach refreshVisibility through this listener; dispose removes this same
     * instance from moment.onChange, so the stored reference must stay the one subscribed in the
     * constructor.
     */
    private EventListener momentListener = (EventListener<Event>) event -> onMomentChanged(event);

    /**
     * Attached to Localization.languageChanged only between resumeLocaleListener and
     * pauseLocaleListener; each language change queues an UpdateTextTask on the host's thread
     * controller, whose run rewrites the label through updateLiveText.
     */
    private final EventListener liveTextListener = new EventListener<Event>() {
        private Unit updateNow() {
            updateLiveText();
            return null;
        }

        @Override
        public void onEvent(Event event) {
            host.getThreadController().execute(new UpdateTextTask(this::run));
        }

        public Unit run() {
            updateNow();
            return null;
        }
    };
    /**
     * Invalidates the container at both ends of each slide so the moving button is redrawn; in
     * debug builds it also shows the button during the slide and leaves it visible at the end only
     * if liveVisible holds.
     */
    Animator.Listener animationListener = new Animator.Listener() {
        @Override
        public void onAnimationStart(Animator animator) {
            if (DebugFlags.isDebug) {
                liveButton.setVisible(true);
            }
            container.invalidate();
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            if (DebugFlags.isDebug) {
                liveButton.setVisible(liveVisible);
            }
            container.invalidate();
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }
    };
    private StageScreen host;
    /**
     * Last state computed by refreshVisibility; it starts false, which matches a hidden button.
     */
    private boolean liveVisible;
    private DisplayContainer container;
    private HudButton liveButton;
    /**
     * Ends any stage drag and jumps time to live; if the button held focus, focus moves to the
     * controls' focus target so it is not left on the button.
     */
    private EventListener liveClickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            host.getStageTouchController().stop();
            host.getApp().getTimeController().goLive();
            if (liveButton.isFocused()) {
                host.getControls().getFocusTarget().setFocused(true);
            }
        }
    };
    private ObjectAnimator liveAnimator;
    /**
     * Slide targets for the container's x, supplied through setVisibleX and setHiddenX; both start
     * at 0.
     */
    private int visibleX = 0;
    private int hiddenX = 0;
    /**
     * Last x passed to animateX; NaN at start, and NaN never equals a number, so the first call
     * always goes through.
     */
    private float currentX = Float.NaN;
    private boolean disposed = false;
    private boolean skipNextUpdate;

    public LiveButtonHud(StageScreen host) {
        this.host = host;
        AppModel wModel = host.getApp().getWeatherModel();
        int stageScale = host.getStage().getTheme().getPixelRatio();
        ContainerOptions cOptions = new ContainerOptions();
        cOptions.setAlign(2);
        // The gap between children scales with the stage pixel ratio: a ratio of 3 gives 12.
        cOptions.setGap(4 * stageScale);
        container = new DisplayContainer(cOptions);

        HudButton liveButton = new HudButton();
        if (DebugFlags.isDebug) {
            // In debug mode the button starts hidden; the animation listener shows it.
            liveButton.setVisible(false);
        }
        liveButton.name = "yo-live-button";
        liveButton.compact = true;
        liveButton.init();

        liveButton.setHudReadConflict(this.host.getHudReadConflict());
        liveButton.onClick.subscribe(liveClickListener);
        liveButton.getLabel().setText(Localization.translate("LIVE"));
        container.addChild(liveButton);
        this.liveButton = liveButton;

        // Subscribed here and removed in dispose; every moment change re-evaluates visibility.
        wModel.getLocationModel().moment.onChange.add(momentListener);

        // Queued only after the button is built and stored, so LiveButtonInitTask receives a
        // complete hud.
        AppContext.getInstance().threadController.execute(new LiveButtonInitTask(this));
    }

    private Unit removeLocaleListener() {
        Localization.languageChanged.remove(liveTextListener);
        return null;
    }

    private Unit addLocaleListener() {
        Localization.languageChanged.add(liveTextListener);
        return null;
    }

    private void onMomentChanged(Event event) {
        refreshVisibility();
    }

    private void animateX(float x) {
        // A repeat request for the same target returns here, so an ongoing slide is not restarted.
        if (currentX == x) {
            return;
        }
        currentX = x;

        ObjectAnimator liveAnimator = this.liveAnimator;
        // First call: creates the 500 ms animator on the container's x and places the container at
        // x at once, with no slide.
        if (liveAnimator == null) {
            ObjectAnimator liveAnimator2 = ObjectAnimator.ofFloat(container, "x");
            liveAnimator2.setDuration(500);
            this.liveAnimator = liveAnimator2;
            container.setX(x);
            this.liveAnimator.addListener(animationListener);
        } else {
            // Later calls retarget the animator and restart it, cancelling a slide still in
            // progress.
            liveAnimator.setTargetValue(x);
            if (this.liveAnimator.isRunning()) {
                this.liveAnimator.cancel();
            }
            this.liveAnimator.start();
        }
    }

    private void updateLiveText() {
        // Re-translates the label for the current language and invalidates the button so the new
        // text is drawn.
        getLiveButton().getLabel().setText(Localization.translate("LIVE"));
        getLiveButton().invalidate();
    }

    public void dispose() {
        disposed = true;

        // After queuing LiveButtonDisposeTask, the click and moment listeners are detached and the
        // animator loses its listeners, so a running slide no longer reaches animationListener.
        AppContext.getInstance().threadController.execute(new LiveButtonDisposeTask(this));
        liveButton.onClick.unsubscribe(liveClickListener);
        host.getApp().getWeatherModel().getLocationModel().moment.onChange.remove(momentListener);
        Animator liveAnimator = this.liveAnimator;
        if (liveAnimator != null) {
            liveAnimator.removeAllListeners();
        }
    }

    public UiContainer getContainer() {
        return container;
    }

    public HudButton getLiveButton() {
        return liveButton;
    }

    /**
     * Refreshes visibility (show/hide) with no animation.
     */
    public void forceRefresh() {
        // With the flag set, a change of visibility updates state and invalidates the host but
        // skips the focus change and the slide. The flag is cleared afterwards, so it never
        // swallows a later change.
        skipNextUpdate = true;
        refreshVisibility();
        skipNextUpdate = false;
    }

    public void setHiddenX(int hiddenX) {
        if (this.hiddenX == hiddenX) {
            return;
        }
        this.hiddenX = hiddenX;
        // A new hidden position moves the container only while the button is hidden; otherwise it
        // is just stored for the next hide.
        if (!liveVisible) {
            animateX(hiddenX);
        }
    }

    public void setVisibleX(int x) {
        if (this.visibleX == x) {
            return;
        }
        this.visibleX = x;
        // A new visible position moves the container only while the button is shown; otherwise it
        // is just stored for the next show.
        if (liveVisible) {
            animateX(visibleX);
        }
    }

    public void refreshVisibility() {
        // Without a button there is nothing to slide, so only the host is redrawn.
        if (this.liveButton == null) {
            host.invalidate();
            return;
        }
        // Visible only when the moment is not live, no live transition is pending, the host mode
        // is not 2 and the minimal HUD is off; any one failing hides it.
        boolean visible = !host.getApp().getWeatherModel().getLocationModel().moment.isLive() && !host.getApp().getTimeController().isLiveTransitionPending() && host.getMode() != 2 && !AppLog.minimalHud;
        // No change means no invalidation, no focus change and no slide.
        if (liveVisible == visible) {
            return;
        }
        liveVisible = visible;
        // The host redraws on every change, even when skipNextUpdate suppresses the focus change
        // and slide below.
        host.invalidate();
        if (skipNextUpdate) {
            skipNextUpdate = false;
            return;
        }
        if (visible) {
            liveButton.setFocusable(true);
            // The slide in happens only when the button is attached to a parent; otherwise only
            // focusability changes.
            if (liveButton.parent != null) {
                animateX(visibleX);
            }
        } else {
            // Hiding always removes the button from focus traversal and slides to hiddenX.
            liveButton.setFocusable(false);
            animateX(hiddenX);
        }
    }

    /**
     * The LIVE button shows only in some display modes.
     */
    public void onDisplayModeChange() {
        refreshVisibility();
    }

    public Unit pauseLocaleListener() {
        // Stops relabelling on language changes; resumeLocaleListener re-adds the same listener.
        removeLocaleListener();
        return null;
    }

    public Unit resumeLocaleListener() {
        addLocaleListener();
        return null;
    }
}
