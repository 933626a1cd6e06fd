/*
 * Drives a pull-to-refresh indicator from the stage's vertical swipes. Swipe progress turns the
 * finger's drag below its start into a density-independent distance, which sets the indicator's
 * fade, tint and rotation, and moves the indicator down by the raw drag. Swipe end drops the
 * offset and, when the last distance passed 60, posts a refresh task. The indicator sits at the
 * input position from setInputPosition plus the drag offset; while dragging or invisible it jumps
 * there, otherwise y animates and progress is reapplied each frame until the animation ends.
 * getIndicator must run before any swipe or input position arrives, because those paths use the
 * indicator.
 */
package yo.stage.hud;

import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

import core.app.AnalyticsEvents;
import kit.android.AppContext;
import lib.core.AppLog;

import kotlin.Unit;

import rs.lib.animator.Animator;
import rs.lib.animator.AnimatorAdapter;
import rs.lib.animator.ObjectAnimator;
import rs.lib.gl.ui.UiContainer;
import rs.lib.mp.Analytics;
import rs.lib.mp.display.TouchEvent;
import rs.lib.mp.display.TouchPoint;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventListener;
import rs.lib.util.MathUtil;

import yo.lib.gl.stage.YoStageTouchController;

public class PullToRefreshHud {
    private TintedLayer indicator;
    private ObjectAnimator pullAnimator;
    private StageScreen host;
    private Animator.Listener animationListener = new AnimatorAdapter() {
        @Override
        public void onAnimationEnd(Animator animator) {
            host.getApp().getFrameController().getOnFrame().remove(positionListener);
        }
    };
    private EventListener positionListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event e) {
                // No progress is applied while the indicator has no y yet.
                if (Float.isNaN(indicator.getY())) return;
                // During the animation, progress follows the indicator's current y rather than the
                // finger, so fade and rotation unwind as it slides back.
                float pullDistance = Math.max(0, (indicator.getY() - inputY)) / host.getApp().getActivity().getResources().getDisplayMetrics().density;
                applyPullProgress(pullDistance);
            }
    };
    private EventListener swipeStartListener = event -> AppLog.log("onVerticalSwipeStart()");;
    private float targetY = Float.NaN;
    private float targetX = Float.NaN;
    private float inputX = Float.NaN;
    private float inputY = Float.NaN;
    /**
     * Raw pixel drag below the touch start, added to inputY; reset to 0 at swipe end.
     */
    private float dragOffsetY = 0;
    private EventListener swipeEndListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            AppLog.log("onVerticalSwipeEnd()");
            dragOffsetY = 0;
            applyPosition();
            // swipeDistance holds the swipe's last progress value. It is NaN again after each end,
            // so a swipe without a progress event makes the comparison false and no refresh happens.
            if (swipeDistance > 60) {
                scheduleRefresh();
            }
            swipeDistance = Float.NaN;
        }
    };
    private float swipeDistance = Float.NaN;
    private EventListener swipeProgressListener = new EventListener<TouchEvent>() {

        @Override
        public void onEvent(TouchEvent e) {
            TouchPoint dragTouchPoint = getTouchController().getDragTouchPoint();
            // Upward drags clamp to 0, so pulling up neither moves nor reveals the indicator.
            float dragOffsetY = Math.max(0, e.getY() - dragTouchPoint.y);
            DisplayMetrics metrics = host.getApp().getActivity().getResources().getDisplayMetrics();
            // Dividing by density makes the threshold independent of the device: 183 px at density
            // 3 is 61, enough for a refresh on release, while 180 px gives 60, which is not.
            swipeDistance = dragOffsetY / metrics.density;
            applyPullProgress(swipeDistance);
            PullToRefreshHud.this.dragOffsetY = dragOffsetY;
            applyPosition();
        }
    };

    public PullToRefreshHud(StageScreen host) {
        this.host = host;
        YoStageTouchController touchController = getTouchController();
        touchController.onVerticalSwipeStart.subscribe(swipeStartListener);
        touchController.onVerticalSwipeProgress.subscribe(swipeProgressListener);
        touchController.onVerticalSwipeEnd.subscribe(swipeEndListener);
    }

    private void scheduleRefresh() {
        // Queued on the app thread controller rather than run inside the swipe-end handler.
        AppContext.getInstance().threadController.post(new PullRefreshTask(this));
    }

    private YoStageTouchController getTouchController() {
        return host.getStageTouchController();
    }

    private Unit requestWeatherUpdate() {
        // Skipped while the app is disposing; otherwise it logs the pull analytics event and
        // reloads weather.
        if (host.getApp().isDisposing()) return null;
        Map<String, String> params = new HashMap<>();
        params.put("name", "pull_update_weather");
        Analytics.logEvent(AnalyticsEvents.PULL_UPDATE, params);
        host.getApp().reloadWeather();
        return null;
    }

    private void applyPosition() {
        float x = inputX;
        float y = inputY + dragOffsetY;
        // Unchanged targets return here, so repeated events with no movement restart nothing.
        if (targetX == x && targetY == y) {
            return;
        }
        targetX = x;
        targetY = y;
        // During a drag, or while the indicator is fully transparent, it jumps straight to the
        // target; only the other moves animate.
        if (getTouchController().isVerticalDragged() || indicator.getAlpha() == 0) {
            indicator.setX(targetX);
            indicator.setY(targetY);
            return;
        }

        ObjectAnimator pullAnimator = this.pullAnimator;
        // The 400 ms animator is created once and reused; its end listener removes the frame
        // listener.
        if (pullAnimator == null) {
            pullAnimator = ObjectAnimator.ofFloat(indicator, "y");
            pullAnimator.setDuration(400);
            this.pullAnimator = pullAnimator;
            pullAnimator.addListener(animationListener);
        }
        pullAnimator.setTargetValue(y);
        if (pullAnimator.isRunning()) {
            pullAnimator.cancel();
        }
        pullAnimator.start();
        // Per-frame progress starts with the animation and is removed by animationListener when it
        // ends.
        host.getApp().getFrameController().getOnFrame().add(positionListener);
    }

    public void dispose() {
        YoStageTouchController touchController = getTouchController();
        touchController.onVerticalSwipeStart.unsubscribe(swipeStartListener);
        touchController.onVerticalSwipeProgress.unsubscribe(swipeProgressListener);
        touchController.onVerticalSwipeEnd.unsubscribe(swipeEndListener);

        Animator animator = pullAnimator;
        // The frame listener is added only together with a running animator, so it is looked for
        // only when an animator exists.
        if (animator != null) {
            animator.removeAllListeners();
            pullAnimator.cancel();
            pullAnimator = null;
            EventDispatcher dispatcher = host.getApp().getFrameController().getOnFrame();
            if (dispatcher.hasListener(positionListener)) {
                dispatcher.remove(positionListener);
            }
        }
    }

    protected void applyPullProgress(float pullDistance) {
        // alpha
        float start = 5;
        float end =60;
        // Fade: distances from 5 to 60 are mapped onto alpha 0 to 1.
        float alpha = MathUtil.mapRange(pullDistance, start, end, 0, 1);
        indicator.setAlpha(alpha);

        // tint
        alpha = MathUtil.mapRange(pullDistance, start, end, 0, 0.7f);
        // Past 60, the same threshold swipeEndListener uses to refresh, the arrow tint jumps to
        // full instead of the mapped value of at most 0.7.
        if (pullDistance > 60) {
            alpha = 1;
        }
        float fillAlpha = indicator.getStage().getTheme().getFloat("alpha");
        // Multiplied by the theme's alpha, so a full tint equals the theme's own foreground alpha.
        indicator.foregroundImage.setAlpha(alpha * fillAlpha);

        // rotate
        indicator.setRotation((float) (pullDistance * Math.PI / 60));
    }

    public UiContainer getIndicator() {
        // Created on first request and reused afterwards.
        if (indicator == null) {
            indicator = new TintedLayer();
            indicator.init();
        }
        return indicator;
    }

    public void setInputPosition(float x, float y) {
        // Equal input positions are ignored; a change repositions the indicator.
        if (inputX == x && inputY == y) {
            return;
        }
        inputX = x;
        inputY = y;
        applyPosition();
    }

    public Unit onPullRelease() {
        requestWeatherUpdate();
        return null;
    }

}
