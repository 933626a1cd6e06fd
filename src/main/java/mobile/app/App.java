package mobile.app;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import mobile.app.model.AppModel;
import mobile.app.view.GlView;
import mobile.app.view.stage.StageHost;
import rs.lib.gl.GlRenderer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import yo.activity.MainAppController;
import yo.activity.MainFragment;
import yo.lib.model.location.moment.MomentModel;

/**
 * The app as the stage screen and its HUD see it: its stage (view), the fragment that shows it,
 * the weather model, the time, the GL view and its frames.
 */
public final class App {
    /**
     * What hosts the stage; set once the GL thread has made it.
     */
    public StageHost view;
    private final MainAppController controller;
    private final EventDispatcher<Event> onFrame = new EventDispatcher<>();

    public App(MainAppController controller) {
        this.controller = controller;
        // Every paused-render event is passed on as onFrame. Nothing in this class removes the
        // listener, and the lambda keeps this App reachable from the renderer.
        controller.getStageContext().glView.renderer.onPausedRender.add(e -> onFrame.dispatch(e));
    }

    public Fragment getFragment() {
        return controller.getFragment();
    }

    public Activity getActivity() {
        // Null while the fragment isn't attached.
        return controller.getFragment().getActivity();
    }

    public AppModel getWeatherModel() {
        return controller.getModel();
    }

    /**
     * What moves the time shown.
     */
    public MomentModel getTimeController() {
        return controller.getModel().getMomentModel();
    }

    public GlView getStageView() {
        return controller.getStageContext().glView;
    }

    public GlRenderer getRenderer() {
        return getStageView().renderer;
    }

    /**
     * What tells of frames: this app.
     */
    public App getFrameController() {
        return this;
    }

    /**
     * Tells, on the GL thread, that a frame was drawn.
     */
    public EventDispatcher<Event> getOnFrame() {
        return onFrame;
    }

    public boolean isDisposing() {
        return controller.isDisposing();
    }

    /**
     * Downloads the weather again, as the user asks; the screen tells when it comes.
     */
    public void reloadWeather() {
        ((MainFragment) controller.getFragment()).getWeatherNotifier().expectUpdate();
        // expectUpdate comes first, so the notifier is waiting before any update can arrive.
        controller.getModel().getLocationModel().reloadWeather();
    }

    /**
     * The stage screen's display mode; 2 shows the landscape without the HUD's controls.
     */
    public int getViewMode() {
        // 0 until the stage host exists.
        return view == null ? 0 : view.stageScreen.getMode();
    }
}
