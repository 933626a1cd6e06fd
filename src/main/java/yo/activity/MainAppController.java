/*
 * Wires the main screen's model, GL view and stage across two threads. init builds the model, GL
 * view, dimmer and helper controllers on the main thread. When the GL surface starts, the stage is
 * built on the GL thread, the sky atlas loads from the main thread, and stage init with the first
 * landscape selection runs back on the GL thread. When that selection finishes, refresh applies
 * the launch moment and marks the screen ready. Busy and activity pauses meet in pauseCount and
 * activityPaused, and disposing makes late posted callbacks return early.
 */
package yo.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import app.res.images.AppResources;
import app.styles.AttachAction;
import app.styles.InvalidateAction;
import app.styles.LoadTaskAction;
import app.styles.MainController;
import app.styles.MainPresenter;
import app.styles.RefreshAction;
import app.styles.StartAction;
import app.styles.StopAction;
import app.styles.UpdateTaskAction;
import kit.android.AppContext;
import lib.core.AppLog;
import mobile.app.App;
import mobile.app.model.AppModel;
import mobile.app.scene.StageContext;
import mobile.app.view.GlView;
import mobile.app.view.stage.StageHost;
import rs.lib.gl.texture.TextureAtlasLoadTask;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ObjectEvent;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.time.Moment;
import mp.core.AppController;
import mp.core.game.GameController;
import yo.app.view.ads.InterstitialController;
import yo.app.view.ads.InterstitialOwner;
import yo.app.view.ads.RewardedVideoOwner;
import yo.host.AppHost;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.mp.model.location.GeoLocationInfo;
import yo.lib.mp.model.location.LocationDelta;
import yo.lib.mp.model.location.LocationModel;
import yo.stage.hud.MainStageScreen;

/**
 * The main screen's app controller: it makes the model of the place shown and the GL view, and
 * once the GL surface is there, on the GL thread, the stage and its screen with the HUD. The
 * app-ready sequence: the stage's atlas and first landscape load (preload; a failure is
 * preloadError), then onSettingsLoaded, onSplashFinish and onReady. The GL view and the stage's
 * model pause while the activity is paused or anything holds the screen busy.
 */
public class MainAppController implements MainController, MainPresenter, AppController {
    public final Signal<Event> onSplashFinish = new Signal<>();
    public final Signal<Event> onSettingsLoaded = new Signal<>();
    public final Signal<Event> onReady = new Signal<>();
    public final Signal<Event> onGlStart = new Signal<>();
    /**
     * Set only when the sky atlas fails. onReady is then sent while ready stays false, so a
     * non-null value tells listeners the ready signal means failure.
     */
    public RsError preloadError;
    /**
     * Replaced by each intent handled before ready. initStage reads its landscape, and refresh
     * reads its day or time.
     */
    public LaunchInput launchInput;

    private final MainFragment fragment;
    private View rootView;
    private AppModel model;
    private App app;
    private GlView glView;
    private View dimmer;
    private StageContext stageContext;
    private TutorialController tutorialController;
    private TestRunner testRunner;
    private final InterstitialController interstitialController = new InterstitialController();
    private final RewardedVideoOwner rewardedVideoOwner = new RewardedVideoOwner();
    private final InterstitialOwner interstitialOwner = new InterstitialOwner();
    private final CaptureController storeShotsController = new CaptureController(this);
    private final CaptureController videoCaptureController = new CaptureController(this);
    private GameController gameController;
    /**
     * Number of busy holders pausing the GL view and model. They resume only when it drops back to
     * 0 and the activity isn't paused.
     */
    private int pauseCount;
    private boolean activityPaused;
    /**
     * Set once in refresh. After that, handleIntent ignores intents and refresh returns early.
     */
    private boolean ready;
    private boolean disposing;

    /**
     * Loads the stage, on the GL thread.
     */
    private final LoadTask stageLoader = this::loadStage;
    /**
     * Shows the landscape of the place selected, on the GL thread.
     */
    private final UpdateTask landscapeUpdate = this::updateLandscape;
    /**
     * Only a full change of the place (delta.all) reselects its landscape, and only once the stage
     * host is published. Before that, initStage picks the first landscape itself.
     */
    private final EventListener<Event> onPlaceChange = e -> {
        LocationDelta delta = (LocationDelta) ((ObjectEvent) e).data;
        if (delta.all && stageContext.stageHost != null) {
            getGlThread().post(new UpdateTaskAction(landscapeUpdate));
        }
    };

    public MainAppController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void attachRootView(View rootView) {
        this.rootView = rootView;
    }

    public void init() {
        Context context = fragment.getActivity();
        // The location model wraps the host's shared location manager. Its change listener is
        // added here and removed in dispose.
        model = new AppModel(new LocationModel(AppHost.getInstance().getModel().getLocationManager()));
        model.getLocationModel().onChange.add(onPlaceChange);
        glView = new GlView(context);
        stageContext = new StageContext(glView);
        dimmer = new View(context);
        dimmer.setBackgroundColor(Color.BLACK);
        // Alpha 0 keeps the dimmer invisible until something raises it. Not clickable, so it
        // doesn't take touches from the views under it.
        dimmer.setAlpha(0);
        dimmer.setClickable(false);
        app = new App(this);
        gameController = new GameController(app);
        tutorialController = new TutorialController(this);
        testRunner = new TestRunner(this);
        // on the GL thread
        glView.onGlStart.add(e -> AppContext.getInstance().mainThread.post(this::onGlStarted));
    }

    /**
     * The launch input of an intent that comes before ready replaces the one not applied yet;
     * the fragment applies later ones.
     */
    public void handleIntent(Intent intent) {
        if (ready) return;
        LaunchInput input = new LaunchInput();
        // A bad landscape id drops the whole input, so the previous launch input stays in place.
        try {
            input.parse(intent);
            launchInput = input;
        } catch (YoActivityInputException e) {
            AppLog.warn("MainAppController.handleIntent(): " + e.getMessage());
        }
    }

    public void attachContent(RelativeLayout layout) {
        // Posted rather than done at once, so the layout gets its views on a later main-thread
        // turn.
        AppContext.getInstance().mainThread.post(new AttachAction(this, layout));
    }

    /**
     * The GL view goes under the layout's views, the dimmer just over it.
     */
    @Override
    public void attach(ViewGroup container) {
        // An attach that runs after dispose adds nothing.
        if (disposing) return;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(glView, 0, params);
        // Both views fill the container. The dimmer gets its own copy of the layout params rather
        // than sharing the GL view's.
        container.addView(dimmer, 1, new ViewGroup.LayoutParams(params));
    }

    private void onGlStarted() {
        if (disposing) return;
        onGlStart.dispatch(Event.create());
        // Listeners of onGlStart hear first, then the stage build is queued on the GL thread.
        getGlThread().post(new LoadTaskAction(stageLoader));
    }

    private void loadStage() {
        // app.view gets the host at once, but stageContext.stageHost is set only in initStage.
        // Code that checks stageHost therefore ignores the stage until it is initialized.
        YoStage yostage = new YoStage(model.getMomentModel(), glView.renderer, null);
        MainStageScreen screen = new MainStageScreen(app, yostage);
        StageHost host = new StageHost(yostage, screen);
        app.view = host;
        glView.renderer.stage.addChild(screen);
        // The atlas load is started from the main thread. Its finish handler posts stage init back
        // to the GL thread.
        AppContext.getInstance().mainThread.post(() -> loadAtlas(host));
    }

    private void loadAtlas(StageHost host) {
        TextureAtlasLoadTask task = host.stage.getTextureController().skyAtlasTask;
        // addOnce drops the handler after its first call.
        task.onFinishSignal.addOnce(e -> onAtlasLoaded(host, task));
        task.start();
    }

    private void onAtlasLoaded(StageHost host, TextureAtlasLoadTask task) {
        if (disposing) return;
        if (!task.isSuccess()) {
            // Uses the task's own error when it has one, otherwise a generic preload error.
            preloadError = task.getError() != null ? task.getError() : new RsError("preload", "Stage atlas not loaded");
            onReady.dispatch(Event.create());
            return;
        }
        // The loaded atlas becomes the app-wide UI atlas before the stage is initialized.
        AppResources.getInstance().uiAtlas = task.getAtlas();
        getGlThread().post(() -> initStage(host));
    }

    private void initStage(StageHost host) {
        host.stage.init();
        host.stageScreen.initialize();
        host.attachDebugOverlay();
        // Published only after init. From here on, onPlaceChange, selectLandscape, start, stop and
        // invalidate act on the stage.
        stageContext.stageHost = host;
        // A stub landscape shows until the select task finishes.
        host.stage.setStubLandscape();
        // The launch input's landscape wins over the place's own. An intent carrying a landscapeId
        // shows that landscape, and one without it shows the place's.
        String landscapeId = launchInput != null && launchInput.landscapeId != null ? launchInput.landscapeId : placeLandscapeId();
        YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(host.stage, landscapeId);
        // The finish of this first selection posts a RefreshAction to the main thread.
        task.onFinishSignal.addOnce(e -> AppContext.getInstance().mainThread.post(new RefreshAction(this)));
        host.getTaskQueue().add(task, true);
    }

    private String placeLandscapeId() {
        GeoLocationInfo info = model.getLocationModel().getInfo();
        // Null when the place has no info, and the select task then gets null.
        return info == null ? null : info.getLandscapeId();
    }

    /**
     * The stage shows the place's own landscape.
     */
    public void updateLandscape() {
        selectLandscape(placeLandscapeId(), true);
    }

    /**
     * The first landscape is on the stage: the launch input's moment applies, and the screen is
     * ready.
     */
    @Override
    public void refresh() {
        if (disposing || ready) return;
        LaunchInput input = launchInput;
        // The day wins over the time. With both set, only localDay is applied. With both 0, the
        // moment is left alone.
        if (input != null && (input.localDay != 0 || input.localTime != 0)) {
            Moment moment = model.getMomentModel().moment;
            if (input.localDay != 0) {
                moment.setLocalDay(input.localDay);
            } else {
                moment.setLocalTime(input.localTime);
            }
            moment.apply();
        }
        onSettingsLoaded.dispatch(Event.create());
        onSplashFinish.dispatch(Event.create());
        // ready is set just before onReady is sent, so an intent arriving from an onReady listener
        // is already left to the fragment.
        ready = true;
        onReady.dispatch(Event.create());
        // Once ready, the stage screen is laid out again on the GL thread.
        getGlThread().post(new InvalidateAction(this));
    }

    /**
     * Lays the stage screen out again, on the GL thread.
     */
    @Override
    public void invalidate() {
        StageHost host = stageContext.stageHost;
        if (host != null) {
            host.stageScreen.invalidate();
        }
    }

    /**
     * The stage's model plays again, on the GL thread.
     */
    @Override
    public void start() {
        StageHost host = stageContext.stageHost;
        // Skipped before initStage publishes the host and after the stage is disposed. stop checks
        // the same conditions.
        if (host != null && !host.stage.isDisposed()) {
            host.stage.getStageModel().ticker.setEnabled(true);
        }
    }

    /**
     * The stage's model stops, on the GL thread.
     */
    @Override
    public void stop() {
        StageHost host = stageContext.stageHost;
        if (host != null && !host.stage.isDisposed()) {
            host.stage.getStageModel().ticker.setEnabled(false);
        }
    }

    public void selectLandscape(String landscapeId, boolean important) {
        // Runs on the GL thread. A selection asked for before initStage is dropped, because
        // stageHost is still null.
        getGlThread().post(() -> {
            StageHost host = stageContext.stageHost;
            if (host != null) {
                host.getTaskQueue().add(new YoStageLandscapeSelectTask(host.stage, landscapeId), important);
            }
        });
    }

    public Fragment getFragment() {
        return fragment;
    }

    public Context getAndroidContext() {
        return fragment.getActivity();
    }

    public AppModel getModel() {
        return model;
    }

    public App getApp() {
        return app;
    }

    public StageContext getStageContext() {
        return stageContext;
    }

    /**
     * What hosts the stage: its task queue and its back handling.
     */
    public StageHost getUi() {
        return stageContext.stageHost;
    }

    public ThreadController getGlThread() {
        return glView.renderer.getThreadController();
    }

    public boolean isGlThreadReady() {
        return glView.isSurfaceCreated;
    }

    /**
     * Black over the stage; its alpha dims it.
     */
    public View getDimmer() {
        return dimmer;
    }

    public TutorialController getTutorialController() {
        return tutorialController;
    }

    public TestRunner getTestRunner() {
        return testRunner;
    }

    public TestRunner getScriptRunner() {
        return testRunner;
    }

    public InterstitialController getInterstitialController() {
        return interstitialController;
    }

    public RewardedVideoOwner getRewardedVideoOwner() {
        return rewardedVideoOwner;
    }

    public InterstitialOwner getInterstitialOwner() {
        return interstitialOwner;
    }

    public CaptureController getStoreShotsController() {
        return storeShotsController;
    }

    public CaptureController getVideoCaptureController() {
        return videoCaptureController;
    }

    @Override
    public GameController getGameController() {
        return gameController;
    }

    public LocationModel getLocationModel() {
        return model.getLocationModel();
    }

    /**
     * The thread the stage runs on: the GL thread.
     */
    public ThreadController getThreadController() {
        return getGlThread();
    }

    /**
     * Downloads the weather again, as the user asks.
     */
    public void updateWeather() {
        app.reloadWeather();
    }

    public boolean isDisposing() {
        return disposing;
    }

    public void onStart() {
        getGlThread().post(new StartAction(this));
    }

    public void onStop() {
        getGlThread().post(new StopAction(this));
    }

    public void onPause() {
        activityPaused = true;
    }

    public void onResume() {
        activityPaused = false;
        // Resumes only when no busy holder remains. With one dialog open, pauseCount is 1 and the
        // GL view stays paused.
        if (pauseCount == 0) {
            resumeGlAndModel();
        }
    }

    /**
     * The activity is going to pause: a drag's inertia stops.
     */
    public void onActivityPause() {
        StageHost host = stageContext.stageHost;
        if (host != null) {
            getGlThread().post(() -> host.getGestureController().stop());
        }
    }

    public void pauseGl() {
        glView.onPause();
    }

    public void pauseModel() {
        getGlThread().post(new StopAction(this));
    }

    private void resumeGlAndModel() {
        glView.onResume();
        getGlThread().post(new StartAction(this));
    }

    /**
     * The pauses that were asked for before ready.
     */
    public void setPauseCount(int count) {
        // Replaces the count without resuming. A non-zero count pauses the GL view and model at
        // once.
        pauseCount = count;
        if (count != 0) {
            pauseGl();
            pauseModel();
        }
    }

    public void pauseForBusy() {
        // Only the step from 0 to 1 pauses. Two dialogs opening give counts 1 and 2 but a single
        // pause.
        if (pauseCount++ == 0) {
            pauseGl();
            pauseModel();
        }
    }

    public void resumeFromBusy() {
        // Only the step from 1 to 0 resumes, and only while the activity isn't paused. Otherwise
        // onResume resumes later.
        if (--pauseCount == 0 && !activityPaused) {
            resumeGlAndModel();
        }
    }

    /**
     * A dialog opens over the stage; with pause, the stage pauses while it is open.
     */
    public void onDialogOpen(boolean pause) {
        // Without pause, the dialog doesn't count. onDialogClose needs the same flag to keep
        // pauseCount balanced.
        if (pause) {
            pauseForBusy();
        }
    }

    public void onDialogClose(boolean pause) {
        if (pause) {
            resumeFromBusy();
        }
    }

    /**
     * A place was picked: the screen shows it live.
     */
    public void onLocationSelected(boolean changed) {
        model.getMomentModel().goLive();
    }

    public void dispose() {
        // Set first, so callbacks already posted (attach, onGlStarted, onAtlasLoaded, refresh)
        // return early.
        disposing = true;
        model.getLocationModel().onChange.remove(onPlaceChange);
        StageHost host = stageContext.stageHost;
        if (host != null) {
            host.stageScreen.dispose();
        }
        glView.dispose();
        model.dispose();
        tutorialController.dispose();
    }
}
