/*
 * Runs the app's main screen. onCreateView builds a MainAppController, the helper controllers and
 * an ActivityResultController keyed by request codes. The fragment then waits for the controller's
 * ready event before running afterAppReady. Until appReady is set, incoming intents, activity
 * results, alarms and launch input are parked in pending fields; afterAppReady replays them in a
 * fixed order. A busyDepth counter records the screens and dialogs opened over the stage, so GL
 * rendering and the model are paused on onPause only when nothing is open. Work moves between the
 * main thread and the GL thread through queueEvent and mainThread.post, and isDisposed checks stop
 * callbacks that arrive after teardown in onDestroyView.
 */
package yo.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.deskclock.AlarmInitReceiver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import codec.text.TextDecoder;

import core.app.AnalyticsEvents;
import kit.android.AppContext;
import lib.core.AppLog;
import lib.android.DeviceInfo;
import kit.android.InAppReviewController;
import kit.android.file.FilePurgeManager;
import kit.android.platform.util.AndroidUtils;
import kit.android.platform.util.StorageAccess;
import kit.android.platform.util.SystemIntents;
import rs.lib.mp.event.Signal;
import kit.radar.api.model.LocationCategory;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import mobile.ActivityTracker;
import app.styles.ActivityResultController;
import app.styles.ActivityResultController.ActivityResult;
import app.styles.PermissionCallback;
import app.styles.PermissionUiController;
import mobile.app.model.AppModel;
import mobile.app.scene.StageContext;
import mobile.app.scene.StartupTask;
import mobile.app.view.GlView;
import mobile.app.view.stage.DebugOverlay;
import mobile.app.view.stage.StageHost;
import mobile.data.weather.api.current.ReportedWeather;
import mobile.domain.model.app.weather.Weather;
import mobile.data.weather.api.current.WeatherConditions;
import mobile.domain.model.app.landscape.LandscapeUrls;
import app.location.server.YoServer;
import mobile.fx.ui.anim.FadeOutAnimation;

import rs.lib.mp.Analytics;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.DebugFlags;
import rs.lib.mp.RsError;
import rs.lib.mp.event.ConsumableArgs;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ObjectEvent;
import rs.lib.mp.file.ImageFiles;
import rs.lib.mp.geo.GeoPoint;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.task.LazyTask;
import rs.lib.mp.task.Task;
import rs.lib.mp.time.Moment;
import rs.lib.mp.time.TimeUtil;
import rs.lib.mp.time.Timer;
import rs.lib.util.MiscUtils;

import yo.activity.guide.Guide;
import yo.activity.guide.GuideController;
import yo.activity.guide.NewLandscapesGuide;
import yo.alarm.AlarmEvents;
import yo.alarm.lib.model.Alarm;
import yo.app.R;
import yo.app.view.ads.ExitAdController;
import yo.app.view.ads.InterstitialController;
import yo.host.AppHost;
import yo.host.LocationPermissionWizard;
import yo.host.StoragePermissionRequester;
import yo.host.startup.AppBuild;
import yo.host.startup.LocationBootstrap;
import yo.host.startup.PremiumState;
import yo.host.startup.prefs.AdsPrefs;
import yo.host.startup.prefs.DisplayPrefs;
import yo.host.startup.prefs.NotificationSettings;
import yo.host.startup.prefs.PhotoParams;
import yo.host.startup.prefs.Prefs;
import yo.host.startup.prefs.WeatherReportPrefs;
import yo.host.dialog.Dialogs;
import yo.host.dialog.RateAppController;
import yo.host.dialog.ads.AdsController;
import yo.host.dialog.report.ReportController;
import yo.host.location.GeoLocationMonitor;
import yo.host.migration.MoveLandscapesToPermittedStorageTask;
import yo.host.status.AppStatusTracker;
import yo.host.ui.landscape.LandscapeStorage;
import yo.host.ui.landscape.card.LandscapeCardFragment;
import yo.host.ui.landscape.files.LandscapeFileInfo;
import yo.host.ui.landscape.importer.LandscapeImportTask;
import yo.host.ui.landscape.organizer.event.OpenActivityEvent;
import yo.host.ui.landscape.organizer.event.PermissionRequestEvent;
import yo.host.ui.landscape.organizer.event.ToastEvent;
import yo.host.ui.location.organizer.LocationOrganizerFragment;
import yo.host.ui.location.organizer.LocationOrganizerResult;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.host.ui.weather.CurrentWeatherSettingsActivity;
import yo.host.ui.weather.ReportWeatherDialog;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.LocationDelta;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.LocationModel;
import yo.lib.mp.model.location.LocationRegions;
import yo.lib.mp.model.location.GeoLocationInfo;
import yo.radar.RadarActivity;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.ui.view.ProgressView;

public class MainFragment extends BaseFragment {

    /**
     * Turns on the MainFragment trace lines written by the lifecycle, search and intent methods;
     * nothing here changes behaviour based on it.
     */
    public static boolean verboseLogging;

    /**
     * Minimum gap between the last stop and the next start for recordSessionStart to count a new
     * session: 10 * 60 * 1000 = 600,000 ms, which is ten minutes.
     */
    private static long sessionGapMs = 10 * 60 * 1000;

    /**
     * When true, onCreate, onCreateView, onNewIntent, onBackPressed and the lifecycle overrides
     * skip their own setup and teardown and mostly just call super.
     */
    private static boolean disabled;

    /**
     * Boxed flag that stops openReportWeatherDialog from showing a second dialog;
     * onReportDialogClosed sets it back to FALSE.
     */
    private Boolean myReportDialogOpen = Boolean.FALSE;
    private ActivityResultController activityResultRouter;
    protected MainAppController appController;
    private Bundle savedState;
    private RelativeLayout contentLayout;
    /**
     * Count of screens or dialogs currently open over the stage. incrementBusy raises it before
     * one is launched and decrementBusy lowers it from that screen's result handler. onPause skips
     * pausing GL and the model while it is above zero, and afterAppReady passes any count built up
     * during loading to the controller.
     */
    private int busyDepth = 0;
    private StartupTask startupTask;
    private InAppReviewController reviewController;
    private ProgressView progressView;
    private boolean testingWidgets;
    private ActivityTracker activityTracker;
    private Alarm pendingAlarm;
    private BillingWatcher billingWatcher;

    private boolean hasWindowFocus = false;
    private boolean started = false;
    /**
     * Launch input parsed in onNewIntent. checkBillingAndSubscriptions applies it on the next
     * resume after ready, and runAppReadyInput clears it before queuing the work.
     */
    private LaunchInput pendingAppReadyInput;
    private boolean isFreshStart;
    private UpdateManager updateManager;
    /**
     * Set once, by afterAppReady, and a second call there throws. Before it is set, handleIntent,
     * onActivityResult and the alarm listener park their input in pendingIntent,
     * myPendingActivityResult and pendingAlarm.
     */
    private boolean appReady = false;
    private ExitAdController exitAdController;
    private AdsController adsController;
    private RateAppController rateController;
    private ReportController reportController;
    private ExternalIntentController externalIntentController;
    private long myLastTouchTime = 0L;
    private LandscapeController landscapeController;
    private LocationPermissionWizard locationPermissionWizard;
    private WeatherNotifier weatherNotifier;
    private GuideController guideController;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private GeoLocationInfo currentLocation;
    private NotificationController notificationController;
    private WidgetController widgetController;
    private SubscriptionController subscriptionController;
    private FeedbackController feedbackController;
    private boolean testingSubscriptions;
    private SearchController searchController;
    private ShortcutController shortcutController;
    private DeepLinkHandler deepLinkHandler;
    private boolean testingSale;
    private boolean testLandscapeCard;
    private boolean testingWeatherSettings;
    private AlarmController alarmController;
    private boolean testingWithTestController;
    /**
     * Action number from a settings result that arrived before onPostResume; -1 means none.
     * onPostResume runs it through handleRequestCode and resets it to -1, and a later arrival
     * before then overwrites an earlier one.
     */
    private int pendingRequestCode = -1;
    private YoStageLandscapeSelectTask landscapeSelectTask;
    private int resultCounter = -1;
    private boolean testingOpenComment;
    private boolean testingAlarm;
    private boolean testingRadar;
    private boolean testingLocationSearch;
    private boolean testingLandscapeOrganizer;
    private Timer pollTimer;
    /**
     * Set by startListening on the GL thread. onDestroyView disposes the GL thread and removes the
     * location and selection listeners only when it is true, because those listeners exist only
     * after that call.
     */
    private boolean locationListening = false;
    /**
     * True between onPostResume and the next onPause; while it is false, handleLandscapeResult
     * defers its action into pendingRequestCode.
     */
    private boolean postResumed = false;
    private PermissionUiController permissionController;
    private int createCount = 0;
    private boolean pendingWidgetRefresh;
    private PendingActivityResult myPendingActivityResult;
    /**
     * Intent that reached handleIntent before ready. Only the latest one is kept; afterAppReady
     * hands it to handleAppReadyIntent and then clears it.
     */
    private Intent pendingIntent;
    /**
     * Set in onCreate when a restored location organizer fragment was detached.
     * restoreLocationSearch rebinds and reattaches that fragment once and then clears the flag.
     */
    private boolean pendingLocationRestore;

    public int lastOrientation;

    /**
     * Alarm start listener, added in onStart and removed in onStop. It switches the activity into
     * alarm mode first in every case. When ready, the alarm goes straight to alarmController.
     * Otherwise it is parked in pendingAlarm, unless the parked launch intent is the
     * alarm-triggered action; that intent reaches alarmController.handleAlarmIntent after ready,
     * so the alarm is not parked a second time.
     */
    private EventListener<Alarm> alarmListener = new EventListener<Alarm>() {
        @Override
        public void onEvent(Alarm event) {
            AppLog.logf("MainFragment", "onAlarmStarted id=%d, appReady=%b", event.id, appReady);
            if (!getMainActivity().isAlarmMode()) {
                getMainActivity().enterAlarmMode();
            }

            if (appReady) {
                alarmController.onAlarmStarted(event);
            } else if (pendingIntent == null || !"com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(pendingIntent.getAction())) {
                AppLog.notice("MainFragment", "onAlarmStarted: setting as pending");
                pendingAlarm = event;
            }
        }
    };

    private EventListener splashListener = (EventListener<Event>) event -> onSplashEvent(event);

    private EventListener settingsListener = (EventListener<Event>) event -> onSettingsEvent(event);

    private EventListener appReadyListener = (EventListener<Event>) event -> onAppReadyEvent(event);

    /**
     * A single detouch on the stage shows the debug overlay when debug logging is on and the
     * overlay is hidden, and marks the event consumed; in every other case the event is left
     * untouched.
     */
    private EventListener<ConsumableArgs> detouchListener = new EventListener<ConsumableArgs>() {
        @Override
        public void onEvent(ConsumableArgs event) {
            DebugOverlay overlay = appController.getStageContext().stageHost.getDebugOverlay();
            if (AppLog.debug && !overlay.isVisible()) {
                overlay.show();
                event.consumed = true;
            }
        }
    };

    private ActivityResultListener photoResultListener = result -> onPhotoLandscapeResult(result);

    private EventListener emptyListener = (EventListener<Event>) event -> {
    };

    /**
     * Forwards MainActivity.onPauseSignal to the controller; it is added in onCreateView and
     * removed in onDestroyView.
     */
    private EventListener pauseListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            appController.onActivityPause();
        }
    };

    /**
     * Each stage touch stops and restarts pollTimer once the app is ready, so the timer's tick,
     * which reapplies the system UI flags through onPollTick, is counted from the latest touch.
     * The touch time is recorded even before ready.
     */
    private EventListener touchListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (appReady) {
                pollTimer.stop();
                pollTimer.start();
            }
            myLastTouchTime = System.currentTimeMillis();
        }
    };

    /**
     * Attached to the GL view only on TV; returning false leaves every key event to the default
     * handling.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            return false;
        }
    };

    private EventListener optionsListener = (EventListener<Event>) event -> onOptionsChangeEvent(event);

    private ActivityResultListener landscapeResultListener = result -> onLandscapeResult(result);

    private EventListener pollTickListener = (EventListener<Event>) event -> onPollTick(event);

    private EventListener selectionChangeListener = (EventListener<Event>) event -> onLandscapeSelectionChange(event);

    private EventListener<ActivityResult> locationOrganizerListener = result -> onLocationOrganizerResult(result);

    private final EventListener<LocationOrganizerResult> organizerResultListener = this::onLocationOrganizerFinish;

    private final EventListener<PermissionRequestEvent> permissionRequestListener = event -> onPermissionRequest(event);

    private final EventListener<OpenActivityEvent> openActivityListener = event -> onOpenActivity(event);

    private final ActivityResultListener locationSearchListener = result -> onLocationSearchResult(result);

    private EventListener wizardDismissListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            locationPermissionWizard = null;
        }
    };

    private EventListener fileTaskStartListener = (EventListener<Event>) event -> AppLog.log("FilePurgeManager.runningFileTasks.start");

    private EventListener fileTaskFinishListener = (EventListener<Event>) event -> AppLog.log("FilePurgeManager.runningFileTasks.finish");

    /**
     * Location model change listener added by startListening. Only a full change or a change to
     * the home info refreshes currentLocation. The read is posted to the main thread because
     * getCurrentLocation asserts that thread, and isDisposed stops the post from touching a
     * torn-down controller.
     */
    private EventListener locationUpdateListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            LocationDelta delta = (LocationDelta) ((ObjectEvent) event).data;
            if (delta.all || delta.homeInfoChanged) {
                AppContext.getInstance().mainThread.post(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        if (isDisposed) return null;
                        currentLocation = appController.getModel().getLocationModel().getInfo();
                        return null;
                    }
                });
            }
        }
    };

    /**
     * Fires once per orientation change, after the first layout pass in which the root view's
     * width differs from its width before the change; onConfigurationChanged arms it.
     */
    public Signal globalLayoutSignal = new Signal<>();

    private void startListeningDeferred() {
        startListening();
    }

    private void onSearchOpenedEvent(Object o) {
        onSearchOpened();
    }

    /**
     * Runs on the GL thread; runTestCommand queues it when AppLog.testMode is on.
     */
    private void runPrimaryTest() {
        appController.getTestRunner().start();
    }

    private void runSecondaryTest() {
        appController.getScriptRunner().start();
    }

    private void onSearchClosedDelayed() {
        if (getAppController() == null) return;
    }

    private void onSearchClosedEvent(Object o) {
        onSearchClosed();
    }

    private void showToast(ToastEvent e) {
        Toast.makeText(getActivity(), e.text, e.duration).show();
    }

    /**
     * The location organizer's search mode counts as a screen over the stage, so it takes a busy
     * count that onSearchClosed releases.
     */
    private void onSearchOpened() {
        if (verboseLogging) {
            AppLog.log("MainFragment.onSearchOpened()");
        }
        incrementBusy();
    }

    /**
     * Runs on the GL thread, queued from handlePhotoLandscapeResult. A select task that is still
     * running is cancelled first so that only the newest choice reaches the stage. The new task
     * has preview set, and it is added to the UI task queue with the important flag.
     */
    private void previewLandscape(String id) {
        if (isDestroyedView()) return;
        YoStage stage = appController.getStageContext().stageHost.stage;
        if (landscapeSelectTask != null && landscapeSelectTask.isRunning()) {
            landscapeSelectTask.cancel();
        }
        landscapeSelectTask = new YoStageLandscapeSelectTask(stage, id);
        landscapeSelectTask.preview = true;
        appController.getUi().getTaskQueue().add(landscapeSelectTask, true);
    }

    /**
     * Finish handler for a LandscapeImportTask. An error is only logged, and an error, a cancelled
     * task or a destroyed view all end here. On success the imported uri's string is used as the
     * landscape id: a committing (non-preview) select task shows it on the stage, and the location
     * model's landscape is set to it on the main thread, guarded by isDisposed.
     */
    private void onLandscapeImported(LandscapeImportTask task, Event e) {
        if (task.getError() != null) {
            AppLog.warn("landscape import error");
            return;
        }

        if (task.isCancelled()) {
            return;
        }

        if (isDestroyedView()) return;

        Uri uri = task.getUri();
        YoStage stage = appController.getStageContext().stageHost.stage;
        if (landscapeSelectTask != null && landscapeSelectTask.isRunning()) {
            landscapeSelectTask.cancel();
        }

        String url = uri.toString();
        landscapeSelectTask = new YoStageLandscapeSelectTask(stage, url);
        landscapeSelectTask.preview = false;
        appController.getUi().getTaskQueue().add(landscapeSelectTask, true);

        AppContext.getInstance().mainThread.post(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (isDisposed) return null;

                LocationModel locationModel = appController.getModel().getLocationModel();
                locationModel.selectLandscape(url);
                return null;
            }
        });
    }

    /**
     * Releases the busy count taken in onSearchOpened, then schedules onSearchClosedDelayed 300 ms
     * later on the main looper.
     */
    private void onSearchClosed() {
        if (verboseLogging) {
            AppLog.log("MainFragment.onSearchClosed()");
        }
        decrementBusy();
        mainHandler.postDelayed(() -> onSearchClosedDelayed(), 300L);
    }

    public Unit openLocationSearchOnMain() {
        openLocationSearchTask();
        return null;
    }

    /**
     * Bails out after disposal; openLocationSearch itself ignores the call if an organizer is
     * already shown.
     */
    private Unit openLocationSearchTask() {
        if (isDisposed) return null;
        openLocationSearch();
        return null;
    }

    public Unit startSearchTaskOnMain(String query) {
        startSearchTask(query);
        return null;
    }

    /**
     * Shows the query as a stage message: the text is set on the host first, then a message view
     * is created, added as a child and started. Nothing happens once the view is destroyed.
     */
    private Unit startSearchTask(String query) {
        if (isDestroyedView()) return null;
        StageHost host = appController.getStageContext().stageHost;
        host.setMessage(query);
        StageMessage message = host.createMessage();
        host.addChild(message);
        message.start();
        return null;
    }

    public Unit applySearchQueryOnMain(String query) {
        applySearchQuery(query);
        return null;
    }

    /**
     * Leaves the search controller alone when the location model already resolves to this id, so
     * applying the same query again does nothing.
     */
    private Unit applySearchQuery(String query) {
        if (isDisposed) return null;

        LocationModel m = appController.getModel().getLocationModel();
        if (MiscUtils.equalsNullSafe(m.getResolvedId(), query)) return null;
        searchController.setLandscape(query);
        return null;
    }

    /**
     * The alarm listener is added and the background flag cleared even when the fragment is
     * disabled or failed to build its controller; everything else here needs the controller.
     * restoreLocationSearch runs here only when ready. Otherwise afterAppReady runs it if started
     * is already true, so whichever of the two comes last does the restore.
     */
    @Override
    public void onStart() {
        AlarmEvents alarms = AppHost.getInstance().getAlarmEvents();
        alarms.onAlarmStarted.addListener(alarmListener);
        alarms.isBackground = false;
        if (!disabled && appController != null) {
            long currentTimeMillis = System.currentTimeMillis();
            super.onStart();
            started = true;
            if (verboseLogging) {
                AppLog.log("MainFragment.onStart()");
            }
            recordSessionStart();
            appController.onStart();
            if (appReady) {
                restoreLocationSearch();
            }
            long currentTimeMillis1 = System.currentTimeMillis();
            if (verboseLogging) {
                AppLog.log("MainFragment.onStart(), ms=" + (currentTimeMillis1 - currentTimeMillis));
            }
            return;
        }
        super.onStart();
    }

    /**
     * The stop time is saved first so the next recordSessionStart can measure the gap. A parked
     * alarm is dropped and the alarm listener removed, so alarms raised while stopped never reach
     * pendingAlarm. The billing watcher is paused only when the app is ready, because
     * restoreLocationSearch starts it only after ready.
     */
    @Override
    public void onStop() {
        Prefs.setLastStopTime(TimeUtil.now());
        AlarmEvents alarms = AppHost.getInstance().getAlarmEvents();
        alarms.isBackground = true;
        alarms.onAlarmStarted.removeListener(alarmListener);
        pendingAlarm = null;
        if (!disabled && appController != null) {
            if (verboseLogging) {
                AppLog.log("MainFragment.onStop()");
            }
            started = false;
            if (appReady) {
                pauseWatcher();
            }
            appController.onStop();
            alarmController.onStop();
            super.onStop();
            return;
        }
        super.onStop();
    }

    /**
     * Pauses GL rendering and the model. Both callers skip it while busyDepth is above zero, so a
     * screen opened over the stage leaves them running.
     */
    private void onAppPause() {
        if (verboseLogging) {
            AppLog.log("onApplicationPause()");
        }
        appController.pauseGl();
        appController.pauseModel();
    }

    private void onAppReadyEvent(Event e) {
        afterAppReady();
    }

    /**
     * Runs when the controller reports ready. On a preload error it reports the error and shows a
     * resource error dialog, and appReady stays false. Otherwise it sets appReady, starts the
     * helper controllers, and replays the parked busy depth, intent, activity result and alarm, in
     * that order.
     */
    public void afterAppReady() {
        AppLog.info("MainFragment", "afterAppReady");
        if (isDisposed) return;

        MainAppController controller = appController;
        if (controller.preloadError != null) {
            ErrorReporter.putExtra("preloadError", "" + appController.preloadError.getDetails());
            ErrorReporter.report(new RuntimeException("App.preloadError reported"));
            Dialogs.showResourceError(getActivity(), "app.preload " + appController.preloadError.getMessage());
            return;
        }
        if (appReady) {
            throw new IllegalStateException("App already started");
        }
        appReady = true;
        // Screens opened during loading were only counted by incrementBusy; the count is handed to
        // the controller here as its pause count.
        int depth = this.busyDepth;
        if (depth != 0) {
            controller.setPauseCount(depth);
        }
        deepLinkHandler.start();
        applyWindowFlags();
        AlarmInitReceiver.initialize(getActivity());
        currentLocation = appController.getModel().getLocationModel().getInfo();
        // The launch count is raised by one per ready event; for example, a stored 4 is saved as 5
        // and sent to analytics as "5".
        long launchCount = Prefs.getLaunchCount() + 1L;
        Prefs.setLaunchCount(launchCount);
        Analytics.setUserProperty("launch_count", "" + launchCount);
        AppHost.getInstance().analyticsLogger.logEvent("main_activity_launch");
        notificationController.start();
        startupTask = new StartupTask(this);
        startupTask.run();
        pollTimer.start();
        exitAdController.start();
        StageContext stageContext = appController.getStageContext();
        stageContext.glView.onTouch.addListener(touchListener);
        stageContext.stageHost.getGestureController().onSingleDetouch.addListener(detouchListener);
        if (AndroidUtils.isTv()) {
            stageContext.glView.setOnKeyListener(keyListener);
        }
        if (LocationBootstrap.isFreeEdition()) {
            subscriptionController = new SubscriptionController(this);
            subscriptionController.start();
        }
        // onStart skipped restoreLocationSearch because the app was not ready yet, so it runs here
        // when the fragment is already started.
        if (started) {
            restoreLocationSearch();
        }
        // If the fragment was already paused when ready arrived, onPause returned before
        // onAppPause, so GL and the model are paused now unless a screen is open over the stage.
        // Only a fragment that is not paused checks billing and applies parked launch input.
        if (isPaused) {
            if (this.busyDepth == 0) {
                onAppPause();
            }
        } else {
            checkBillingAndSubscriptions();
        }
        refreshSystemUi();
        Options.getRead().onChange.addListener(optionsListener);

        // The parked intent is consumed here. When handleAppReadyIntent returns false, or there
        // was no intent, the guide controller gets its chance to start a guide.
        Intent intent = pendingIntent;
        boolean handled;
        if (intent != null) {
            handled = handleAppReadyIntent(intent);
            pendingIntent = null;
        } else {
            handled = false;
        }
        GeoLocationMonitor monitor = (GeoLocationMonitor) AppHost.getInstance().getModel().getLocationManager().getGeoLocationMonitor();
        if (!handled) {
            guideController.onAppReady();
        }
        // A result that arrived during loading is dispatched with activeState false; the field
        // keeps its value after the replay.
        PendingActivityResult pendingActivityResult = myPendingActivityResult;
        if (pendingActivityResult != null) {
            dispatchActivityResult(pendingActivityResult.getRequestCode(), myPendingActivityResult.getResultCode(),
                    myPendingActivityResult.getData(), false);
        }
        landscapeController.onAppReady();
        weatherNotifier.start();
        if (DebugFlags.isDebug) {
            Task task = FilePurgeManager.instance.getRunningFileTasks();
            task.onStartSignal.add(fileTaskStartListener);
            task.onFinishSignal.add(fileTaskFinishListener);
        }
        // startListening is queued to the GL thread rather than called here; it sets
        // locationListening when it runs.
        appController.getGlThread().queueEvent(() -> startListeningDeferred());
        // An alarm parked before ready goes to the alarm controller now and is then cleared.
        Alarm alarm = pendingAlarm;
        if (alarm != null) {
            alarmController.onAlarmStarted(alarm);
            pendingAlarm = null;
        }
        AppContext.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 1000L);
        AppContext.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
            }
        });
        // Builds for the store constant tested here run an update check right after ready; its
        // callback only logs.
        if (AppBuild.store == LocationBootstrap.Store.HUAWEI) {
            updateManager.check(0, new UpdateManager.Callback() {
                @Override
                public void onResult(RsError error) {
                    AppLog.log("testAppUpdate(), callback");
                }
            });
        }
        // The testing flags come from launch intent extras read in onCreateView. Each one
        // schedules its test action on the main handler, some after a 1000 ms delay.
        if (testingSubscriptions) {
            AppContext.getInstance().getHandler().post(() -> openSubscriptionAfterTest());
        }
        if (testingWidgets) {
            AppContext.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    MainFragment.this.getActivity().finish();
                }
            });
        }
        if (testLandscapeCard) {
            AppContext.getInstance().getHandler().post(() -> openTestLandscapeCard());
        }
        if (testingWeatherSettings) {
            AppContext.getInstance().getHandler().post(() -> testWeatherSettings());
        }
        if (testingWithTestController) {
            AppContext.getInstance().getHandler().postDelayed(() -> runWeatherNotifierTest(), 1000L);
        }
        if (testingOpenComment) {
            weatherNotifier.openComment();
        }
        if (testingAlarm) {
            notificationController.showTestAlarm();
        }
        if (testingRadar) {
            AppContext.getInstance().getHandler().postDelayed(() -> openRadarForTest(), 1000L);
        }
        if (testingLocationSearch) {
            AppContext.getInstance().getHandler().postDelayed(() -> openLocationSearchForTest(), 1000L);
        }
        if (testingLandscapeOrganizer) {
            AppContext.getInstance().getHandler().postDelayed(() -> openLandscapeOrganizerForTest(), 1000L);
        }
    }

    /**
     * Applies parked launch input on the GL thread. The field is cleared before queuing, so a
     * later resume does not apply it again. It throws when nothing is parked, so callers must
     * check first.
     */
    private void runAppReadyInput() {
        LaunchInput input = pendingAppReadyInput;
        if (input == null) {
            throw new RuntimeException("myAppReadyInput is null");
        }

        long localDay = input.localDay;
        long localTime = input.localTime;
        String landscapeId = input.landscapeId;
        pendingAppReadyInput = null;
        appController.getGlThread().queueEvent(() -> applyMomentAndPresent(localDay, localTime, landscapeId));
    }

    /**
     * Picks the moment: a nonzero localDay wins, then a nonzero localTime, and otherwise the
     * current time; for example, localDay 0 and localTime 0 lead to setNow. apply() commits the
     * change. A landscape id also posts a SearchQueryApplier to the main thread and selects that
     * landscape through the controller.
     */
    private void applyMomentAndPresent(long localDay, long localTime, String landscapeId) {
        if (isDisposed) return;
        Moment moment = appController.getModel().getMomentModel().moment;
        if (localDay != 0) {
            moment.setLocalDay(localDay);
        } else if (localTime != 0) {
            moment.setLocalTime(localTime);
        } else {
            moment.setNow();
        }
        moment.apply();
        if (landscapeId != null) {
            AppContext.getInstance().mainThread.post(new SearchQueryApplier(this, landscapeId));
            appController.selectLandscape(landscapeId, true);
        }
    }

    /**
     * Called from afterAppReady when not paused and from onResume once ready. A free edition
     * without a billing controller throws. Parked launch input is applied afterwards, so it waits
     * for a resumed and ready fragment.
     */
    private void checkBillingAndSubscriptions() {
        if (LocationBootstrap.isFreeEdition()) {
            if (AppHost.getInstance().getBillingController() == null) {
                throw new IllegalStateException("BillingController is null");
            }
            subscriptionController.check();
        }

        if (pendingAppReadyInput != null) {
            runAppReadyInput();
        }
    }

    private void onSettingsChanged() {
        updateDimming();
        AppHost.getInstance().getModel().getLocationManager();
    }

    /**
     * The number here is the settings screen's result code, which onLandscapeResult passes
     * through. Before onPostResume it is parked in pendingRequestCode, and only the latest one
     * survives; after that it runs at once.
     */
    private void handleLandscapeResult(int requestCode, Intent data) {
        if (!postResumed) {
            pendingRequestCode = requestCode;
            return;
        }
        handleRequestCode(requestCode);
    }

    /**
     * Leaves alarm mode even when disabled. isDisposed is set so that callbacks posted earlier
     * bail out.
     */
    @Override
    public void onDestroy() {
        if (getMainActivity().isAlarmMode()) {
            getMainActivity().exitAlarmMode();
        }
        if (!disabled && appController != null) {
            isDisposed = true;
            if (verboseLogging) {
                AppLog.log("MainFragment.onDestroy()");
            }
            super.onDestroy();
            return;
        }
        super.onDestroy();
    }

    private void refreshSystemUi() {
        updateDimming();
        updateSystemUi();
    }

    /**
     * Queued to the GL thread from afterAppReady and may arrive after teardown, so it checks
     * isDisposed. It sets locationListening before adding the listeners that onDestroyView later
     * removes.
     */
    private void startListening() {
        if (isDisposed) return;
        locationListening = true;
        appController.getModel().getLocationModel().onChange.add(locationUpdateListener);
        appController.getStageContext().stageHost.getLandscapeView().getContainer().onSelectionChange.addListener(selectionChangeListener);
    }

    /**
     * Central path for activity results. Results are dropped with an error report while the GL
     * thread is not ready. The router takes registered codes first; code 18 reaches the update
     * manager only when the router did not handle it. activeState is true for live results and
     * false for results replayed from myPendingActivityResult.
     */
    private void dispatchActivityResult(int requestCode, int resultCode, Intent data, boolean activeState) {

        if (verboseLogging)
            AppLog.log(String.format("handleActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode));

        if (!appController.isGlThreadReady()) {
            ErrorReporter.report(new IllegalStateException("gl thread is not ready, skipped"));
            return;
        }

        ActivityResultController router = this.activityResultRouter;
        if (router != null && router.handleResult(requestCode, resultCode, data, activeState)) {
            return;
        }

        if (requestCode == 18) {
            UpdateManager manager = updateManager;
            if (manager != null) {
                manager.onActivityResult(resultCode);
            }
        }
    }

    /**
     * Reads the "extraLocationId" and "initialHomeSearch" extras, and a null intent counts as
     * neither. An initial home search logs whether an id was found and gives that location the
     * village landscape. Any id then becomes the fixed home: home is selected, geolocation is
     * turned off and the manager applies the change.
     */
    public void applyInitialHomeSearch(Intent intent) {
        String value = intent != null ? intent.getStringExtra("extraLocationId") : null;
        boolean initialHomeSearch = intent != null && intent.getBooleanExtra("initialHomeSearch", false);
        if (initialHomeSearch) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("found", Boolean.toString(value != null));
            Analytics.logEvent("initial_home_search", map);
            if (value != null) {
                LocationInfoCollection.get(value).setLandscapeId("com.yowindow.village");
            }
        }
        if (value != null) {
            LocationManager man = AppHost.getInstance().getModel().getLocationManager();
            man.select("#home", true);
            man.setFixedHomeId(value);
            man.setGeoLocationEnabled(false);
            man.apply();
        }
        updateSystemUi();
    }

    /**
     * A null data intent means the location was deleted, so the manager is reloaded and applied
     * only when data is present; the system UI is refreshed in both cases.
     */
    private void onLocationResultUpdate(ActivityResult result) {
        boolean isDeleted = result.data == null;
        if (!isDeleted) {
            LocationManager man = AppHost.getInstance().getModel().getLocationManager();
            man.reload();
            man.apply();
        }
        updateSystemUi();
    }

    /**
     * Result for code 21, the location properties screen opened by openActivity 9. The busy count
     * is released when the first arg is true. When data is present, the location manager is
     * reloaded and applied, and a visible organizer receives the data.
     */
    private void onLocationSearchResult(ActivityResult e) {
        if ((Boolean) e.args[0]) {
            decrementBusy();
        }
        if (e.data == null) return;
        LocationManager man = AppHost.getInstance().getModel().getLocationManager();
        man.reload();
        man.apply();

        LocationOrganizerFragment locationOrganizer = locationSearchFragment();
        if (locationOrganizer != null && locationOrganizer.isVisible()) {
            locationOrganizer.getPresenter().onLocationPropertiesResult(e.data);
        }
    }

    /**
     * One-shot result for openRadar; it releases the busy count taken there when the first arg is
     * true.
     */
    private void onRadarResult(ActivityResult result) {
        if ((Boolean) result.args[0]) {
            decrementBusy();
        }
    }

    /**
     * One-shot result for openWeatherSettings. It reloads locations when data is present, then
     * opens the report dialog or an interstitial, and releases the busy count.
     */
    private void onWeatherSettingsResult(ActivityResult result) {
        applyLocationSelection(result);
        if ((Boolean) result.args[0]) {
            decrementBusy();
        }
    }

    /**
     * One-shot result for openCurrentWeatherSettings; it reloads locations unless data is null and
     * then releases the busy count.
     */
    private void onCurrentWeatherSettingsResult(ActivityResult result) {
        onLocationResultUpdate(result);
        if ((Boolean) result.args[0]) {
            decrementBusy();
        }
    }

    private void onSettingsEvent(Event e) {
        onSettingsChanged();
    }

    /**
     * Result for code 22, the photo editor launched by openValdeRo; it releases that launch's busy
     * count before handling the photo.
     */
    private void onPhotoLandscapeResult(ActivityResult result) {
        if ((Boolean) result.args[0]) {
            decrementBusy();
        }
        handlePhotoLandscapeResult(result.resultCode, result.data);
    }

    /**
     * Result for code 19, the settings screen launched by openOptionsActivity. The settings result
     * code selects the follow-up action in handleRequestCode.
     */
    private void onLandscapeResult(ActivityResult info) {
        boolean dismiss = (Boolean) info.args[0];
        handleLandscapeResult(info.resultCode, info.data);
        if (dismiss) {
            decrementBusy();
        }
    }

    /**
     * Runs a follow-up action chosen by number. 9: on Lollipop or later with an update manager, an
     * update check whose callback opens the store whatever the outcome; otherwise the update
     * screen. 10: logs a UI event and marks rating as requested, then opens in-app review or the
     * store unless the remote flag five_star_trick is set, in which case the rate dialog opens. 1
     * opens the subscription screen, 5 feedback, 8 the tutorial and 7 the wallpaper picker.
     */
    private void handleRequestCode(int requestCode) {
        if (requestCode == 9) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && updateManager != null) {
                updateManager.check(0, e -> onUpdateErrorOpenStore(e));
                return;
            }
            UpdateManager.showUpdateScreen(this);
            return;
        }
        if (requestCode == 10) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("name", "settings");
            Analytics.logEvent(AnalyticsEvents.UI_EVENT, map);

            Prefs.markRateRequested();
            if (!AppHost.getInstance().getRemoteConfig().getBoolean("five_star_trick")) {
                openReviewOrStore();
                return;
            }
            this.getRateController().open();
        } else if (requestCode == 1) {
            openSubscription(0);
        } else if (requestCode == 5)
            feedbackController.open();
        else if (requestCode == 8)
            appController.getTutorialController().start();
        else if (requestCode == 7)
            openWallpaperPicker();
        // Every number that reaches this point ends with this step: 11 opens the report dialog and
        // any other number requests an interstitial. For example, 5 opens feedback and then
        // requests an interstitial, and 10 with the remote flag set does the same after the rate
        // dialog.
        if (requestCode == 11) {
            openReportWeatherDialog();
        } else {
            showInterstitial();
        }
    }

    /**
     * Callback for the update check in handleIntent; the update screen is shown only when the
     * check returns an error.
     */
    private void onUpdateCheckResult(RsError error) {
        if (error == null) return;
        UpdateManager.showUpdateScreen(this);
    }

    private void onUpdateErrorOpenStore(RsError error) {
        openStore();
    }

    /**
     * Reloads and applies locations when the result has data. Result code 1 opens the report
     * dialog and any other code requests an interstitial; the system UI is refreshed afterwards.
     */
    private void applyLocationSelection(ActivityResult info) {
        if (info.data != null) {
            LocationManager man = AppHost.getInstance().getModel().getLocationManager();
            man.reload();
            man.apply();
        }
        if (info.resultCode == 1) {
            openReportWeatherDialog();
        } else {
            showInterstitial();
        }
        updateSystemUi();
    }

    /**
     * Only a success result with data counts. It marks the photo landscape as made, sets the user
     * property and saves any edit params, which openValdeRo loads for the next launch. When the
     * editor reports the landscape as updated, the landscape is reloaded and previewed on the GL
     * thread, using the data string as the id.
     */
    private void handlePhotoLandscapeResult(int resultCode, Intent data) {
        if (data == null) return;
        if (resultCode != -1) {
            return;
        }

        Prefs.setPhotoLandscapeMade();

        Analytics.setUserProperty("photo_landscape_made", "true");
        if (data.hasExtra("extra_params")) {
            Bundle paramsBundle = data.getBundleExtra("extra_params");
            new PhotoParams().save(paramsBundle);
        }

        String landscapeId = data.getDataString();
        if (data.getBooleanExtra("param_landscape_updated", false)) {
            landscapeController.reloadLandscape();
            appController.getGlThread().queueEvent(() -> previewLandscape(landscapeId));
        }
    }

    /**
     * Runs when the storage move finishes. The wait message is hidden even after disposal; only
     * the import is skipped then.
     */
    private void onPhotoTaskFinished(Uri uri, Event event) {
        hideSplash();
        if (isDisposed) return;
        queueTask(createImageFetchTask(uri), true);
    }

    /**
     * The LazyTask creates the LandscapeImportTask only when the queue runs it on the GL thread,
     * so the import and its finish listener are built there.
     */
    private Task createImageFetchTask(Uri uri) {
        return new LazyTask(appController.getGlThread(), () -> createLandscapeImportTask(uri));
    }

    /**
     * Any status other than OK ends here. If landscapes must first move into permitted storage, a
     * wait message is shown and the import is queued only after the move task finishes.
     */
    private void onPhotoPermissionResult(Uri uri, StoragePermissionRequester.Result status) {
        if (status != StoragePermissionRequester.Result.OK) return;
        if (!MoveLandscapesToPermittedStorageTask.isMoveNeeded(getActivity())) {
            queueTask(createImageFetchTask(uri), true);
            return;
        }
        showWaitMessage();
        Task task = new MoveLandscapesToPermittedStorageTask();
        task.onFinishSignal.addOnce(event -> onPhotoTaskFinished(uri, event));
        task.start();
    }

    /**
     * The UI task queue belongs to the GL side, so adding a task hops to the GL thread first.
     */
    private void queueTask(Task task, boolean important) {
        appController.getGlThread().queueEvent(() -> runTask(task, important));
    }

    private void runTask(Task task, boolean important) {
        appController.getUi().getTaskQueue().add(task, important);
    }

    private Task createLandscapeImportTask(Uri uri) {
        final LandscapeImportTask task = new LandscapeImportTask(uri);
        task.onFinishSignal.add(event -> onLandscapeImported(task, event));
        return task;
    }

    /**
     * Fades the splash view out and sets it to GONE only when the fade finishes.
     */
    private void hideSplashView() {
        final View view = rootView.findViewById(R.id.splash_view);
        FadeOutAnimation tween = new FadeOutAnimation(view);
        tween.onFinishSignal.addOnce(o -> view.setVisibility(View.GONE));
        tween.start();
    }

    /**
     * Shows the progress view with a localized wait text; hideSplash hides it again.
     */
    private void showWaitMessage() {
        progressView.setVisibility(View.VISIBLE);
        progressView.setText(Localization.get("Please wait..."));
    }

    private void onSplashEvent(Event event) {
        hideSplashView();
    }

    private void hideSplash() {
        progressView.setVisibility(View.GONE);
    }

    /**
     * Takes a busy count that onRadarResult releases. With geolocation, the coordinates come from
     * the geo info; otherwise both start as NaN. If latitude is still NaN, currentLocation's earth
     * position is used. The extras are added only when both values are numbers; for example, a
     * fixed location with a null currentLocation sends no coordinates.
     */
    public void openRadar() {
        incrementBusy();
        LocationModel locationModel = appController.getModel().getLocationModel();
        LocationManager manager = locationModel.getManager();
        boolean isGeoLocation = locationModel.isGeoLocation();
        double latitude = Double.NaN;
        double longitude;
        if (isGeoLocation) {
            GeoLocationInfo geoInfo = manager.getGeoLocationInfo();
            latitude = geoInfo.getLatitude();
            longitude = geoInfo.getLongitude();
        } else {
            longitude = Double.NaN;
        }
        if (Double.isNaN(latitude)) {
            GeoLocationInfo info = currentLocation;
            if (info != null) {
                GeoPoint point = info.getEarthPosition();
                latitude = point.getLatitude();
                longitude = point.getLongitude();
            }
        }
        Intent intent = new Intent(getActivity(), RadarActivity.class);
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            intent.putExtra("extra_lat", latitude);
            intent.putExtra("extra_long", longitude);
        }
        // Region category for the current location: US locations get UNITED_STATES, and api drops
        // from its default of 1 to 0 when the remote flag is off; European ids get EU; two
        // specific ids get JAPAN and AUSTRALIA; anything else stays OTHER.
        GeoLocationInfo info = appController.getModel().getLocationModel().getInfo();
        AppStatusTracker config = AppHost.getInstance().getRemoteConfig();
        LocationCategory category = LocationCategory.OTHER;
        String id = info.getId();
        boolean isUsa = info.isUsa();
        int api = 1;
        if (isUsa) {
            category = LocationCategory.UNITED_STATES;
            if (!config.getBoolean("foreca_radar_us_enabled")) {
                api = 0;
            }
        } else if (LocationRegions.isEurope(id)) {
            category = LocationCategory.EU;
        } else if ("1861060".equals(id)) {
            category = LocationCategory.JAPAN;
        } else if ("2077456".equals(id)) {
            category = LocationCategory.AUSTRALIA;
        }
        intent.putExtra("extra_loc_cat", category.getId());
        String baseUrl = config.getString("foreca_radar_base_url");
        // decodeAndUnmask returns null when decoding fails, so these two extras can be null.
        String networkId = decodeAndUnmask(config.getString("network_id_new"));
        String contentProviderId = decodeAndUnmask(config.getString("content_provider_id_new"));
        intent.putExtra("extra_api", api);
        intent.putExtra("extra_base_url", baseUrl);
        intent.putExtra("extra_network_id", networkId);
        intent.putExtra("extra_content_provider_id", contentProviderId);
        intent.putExtra("extra_resolved_location_id", locationModel.getResolvedId());
        intent.setFlags(intent.getFlags() | 0x4000000);
        // The one-shot listener is added before launch, so the next result the router reports
        // reaches onRadarResult.
        activityResultRouter.onResult.addOnce(result -> onRadarResult(result));
        activityResultRouter.launch(this, intent);
    }

    private void onOptionsChangeEvent(Event event) {
        refreshSystemUi();
    }

    /**
     * Main thread only. Test mode applies a fixed visibility value and returns; otherwise the
     * fullscreen preference decides.
     */
    public void updateSystemUi() {
        AppContext.getInstance().mainThread.assertThread();
        if (AppLog.testMode) {
            contentLayout.setSystemUiVisibility(2054);
            return;
        }
        applyFullscreen(Prefs.isFullscreen());
    }

    /**
     * The dimmer's alpha is 0 while paused and the stored dimming value otherwise.
     */
    public void updateDimming() {
        float dimming = DisplayPrefs.getDimming();
        float alpha = isPaused ? 0.0F : dimming;
        appController.getDimmer().setAlpha(alpha);
    }

    /**
     * postResumed is cleared so that settings results arriving next are deferred. Before ready,
     * only the controller is told about the pause. After ready, GL and the model are paused only
     * when no screen is open over the stage, and the HTTP cache is flushed.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!disabled && appController != null) {
            if (verboseLogging) AppLog.log("MainFragment.onPause()");

            isPaused = true;
            postResumed = false;
            appController.onPause();
            if (!appReady) return;

            alarmController.onPause();
            updateDimming();
            if (busyDepth == 0) {
                onAppPause();
            }
            flushHttpCache();
        }
    }

    /**
     * Once ready, a resume refreshes dimming and the system UI and checks billing, which also
     * applies any parked launch input.
     */
    @Override
    public void onResume() {
        if (!disabled && appController != null) {
            if (verboseLogging) {
                AppLog.log("MainFragment.onResume()");
            }
            super.onResume();
            isPaused = false;
            appController.onResume();
            if (appReady) {
                updateDimming();
                updateSystemUi();
                checkBillingAndSubscriptions();
            }
            if (pendingWidgetRefresh) {
                pendingWidgetRefresh = false;
                getWidgetController().refresh();
            }
            // On API 21 or later with an update manager, the method returns after the manager's
            // resume. The notification update below therefore runs only on older versions or when
            // updateManager is null, as it is in debug builds.
            if (Build.VERSION.SDK_INT >= 21) {
                UpdateManager manager = updateManager;
                if (manager != null) {
                    manager.onResume();
                    return;
                }
            }
            // Setting the package limits the update intent to this app.
            if (NotificationSettings.isEnabled()) {
                Intent intent = new Intent("yo.notification.UPDATE");
                intent.setPackage(getContext().getApplicationContext().getPackageName());
                getActivity().startService(intent);
            }
            return;
        }
        super.onResume();
    }

    /**
     * Example: a stop 300,000 ms ago is within 600,000 ms and counts as the same session; a stop
     * 660,000 ms ago, or a stored stop time of 0, starts a new session.
     */
    private void recordSessionStart() {
        long time = TimeUtil.now();
        long lastTry = Prefs.getLastStopTime();
        boolean isNewSession = lastTry == 0 || time - lastTry > sessionGapMs;
        if (!isNewSession) return;

        // The stored session count goes up by one.
        long count = Prefs.getSessionCount();
        count++;
        AppLog.info("New activity session, count=" + count);
        Prefs.setSessionCount(count);
    }

    /**
     * Uses in-app review only when the remote flag in_app_reviews is on and the device qualifies;
     * otherwise it opens the store page.
     */
    public void openReviewOrStore() {
        if (AppHost.getInstance().getRemoteConfig().getBoolean("in_app_reviews") && isInAppReviewSupported()) {
            reviewController.launch(getActivity());
            return;
        }
        openStore();
    }

    /**
     * Requires Lollipop or later, a phone or tablet, and the PLAY_STORE store build.
     */
    private boolean isInAppReviewSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                (DeviceInfo.isPhone || DeviceInfo.isTablet) &&
                AppBuild.store == LocationBootstrap.Store.PLAY_STORE;
    }

    /**
     * The order matters. A required update blocks everything else, and so does having the other
     * edition installed outside dev mode. A shared image goes to the photo editor without waiting
     * for ready. The alarm action enters alarm mode at once. Everything else is handled now if
     * ready, or parked.
     */
    private void handleIntent(Intent intent) {
        if (verboseLogging)
            AppLog.log("MainFragment.handleIntent() " + intent);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        String action = intent.getAction();
        Uri data = intent.getData();

        if (AppHost.getInstance().getRemoteConfig().isUpdateRequired()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && updateManager != null) {
                updateManager.check(1, e -> onUpdateCheckResult(e));
            } else {
                UpdateManager.showUpdateScreen(this);
            }
            return;
        }

        boolean redirectToAnother = !DebugFlags.devMode &&
                ((LocationBootstrap.licenseType == LocationBootstrap.LicenseType.UNLIMITED && AndroidUtils.isPackageInstalled(activity, "yo.app.free"))
                        || (LocationBootstrap.licenseType == LocationBootstrap.LicenseType.FREE && AndroidUtils.isPackageInstalled(activity, "yo.app")));
        if (redirectToAnother) {
            Dialogs.showOtherEdition(activity);
            return;
        }

        if (Intent.ACTION_SEND.equals(action) && ImageFiles.isImageMimeType(intent.getType())) {
            openValdeRo((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
            return;
        }

        if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(intent.getAction())
                && !getMainActivity().isAlarmMode()) {
            getMainActivity().enterAlarmMode();
        }
        if (appReady) {
            handleAppReadyIntent(intent);
        } else {
            pendingIntent = intent;
        }
    }

    /**
     * Returns true when the intent was consumed, which makes afterAppReady skip the guide. The
     * deep link handler sees every intent first, whatever else matches. A missing external intent
     * controller still counts as consumed.
     */
    private boolean handleAppReadyIntent(Intent intent) {
        AppLog.logf("MainFragment", "afterAppReadyHandleIntent: %s", intent);
        String action = intent.getAction();
        Uri data = intent.getData();

        deepLinkHandler.handle(intent);

        if ("yo.activity.ACTION_NEW_LANDSCAPES".equals(action)) {
            showNewLandscapesGuide();
            return true;
        }

        if (ExternalIntents.matches(intent)) {
            ExternalIntentController controller = externalIntentController;
            if (controller != null) {
                controller.handle(intent);
            }
            return true;
        }

        if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(action)) {
            alarmController.handleAlarmIntent(intent);
            return true;
        }

        if ("yo.activity.ACTION_WALLPAPER_LOCATION_PERMISSION".equals(action)) {
            requestWallpaperPermission();
            return true;
        }

        if (!Intent.ACTION_VIEW.equals(action) || intent.getData() == null) {
            return false;
        }

        return handleViewIntent(intent);
    }

    /**
     * Every path returns true. Images go to the photo editor. Content uris are read as landscape
     * files, and a read failure, or a file that is neither landscape nor photo, only shows a
     * toast. Photo files go to the editor. Landscape and showcase links go to the shortcut
     * controller, content or local landscape urls are imported, and anything else is accepted
     * without action.
     */
    private boolean handleViewIntent(Intent intent) {

        String type = intent.getType();
        Uri uri = intent.getData();
        FragmentActivity activity = getActivity();
        AppLog.logf("MainFragment", "handleViewIntent: %s", uri);

        if (ImageFiles.isImageMimeType(type) || ImageFiles.isImageUri(uri)) {
            openFileUri(uri);
            return true;
        }

        LandscapeFileInfo.Result handler = null;
        if (uri.getScheme() != null && uri.getScheme().startsWith("content")) {
            handler = LandscapeFileInfo.Companion.read(activity, uri);
            if (handler == null) {
                Toast.makeText(activity, Localization.get("Landscape load error"), Toast.LENGTH_SHORT).show();
                return true;
            }

            if (!handler.isLandscape && !handler.isPhoto) {
                Toast.makeText(activity, Localization.get("Landscape load error"), Toast.LENGTH_SHORT).show();
                return true;
            }
        }

        if (handler != null && handler.isPhoto && handler.isPhoto) {
            openFileUri(uri);
            return true;
        }

        String uriText = uri.toString();
        if (LandscapeUrls.isLandscapeUrl(uriText)) {
            shortcutController.openLandscapeLink(uriText);
            return true;
        }
        if (LandscapeUrls.isShowcaseUrl(uriText)) {
            shortcutController.openShowcaseLink(uriText);
            return true;
        }

        if (LandscapeInfo.isContentUrl(uriText) || LandscapeInfo.isLocal(uriText)) {
            handleLandscapeUri(uri);
        }
        return true;
    }

    /**
     * A file uri that cannot be read asks for storage permission and opens only if the first grant
     * result is granted; other uris open directly.
     */
    private void openFileUri(Uri uri) {
        if (uri.getScheme() != null && uri.getScheme().startsWith("file")) {
            if (!StorageAccess.canRead(getActivity(), uri)) {
                requestStoragePermission(new PermissionCallback() {
                    @Override
                    public void onResult(int[] grantResults) {
                        boolean ok = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                        if (!ok) return;
                        openValdeRo(uri);
                    }
                });
                return;
            }
        }
        openValdeRo(uri);
    }

    /**
     * The busy count taken here is released by onPhotoLandscapeResult under code 22. Params saved
     * from the previous edit are passed along, and the source is kept, since param_remove_source
     * is false.
     */
    private void openValdeRo(Uri uri) {
        incrementBusy();

        Bundle paramsBundle = new PhotoParams().load();
        Intent intent = new Intent(getActivity(), ValdeRoActivity.class);
        intent.setAction("yo.valdero.activity.ACTION_OPEN_NEW_PHOTO");
        intent.setData(uri);
        if (paramsBundle != null) intent.putExtra("extra_params", paramsBundle);
        intent.putExtra("param_remove_source", false);
        activityResultRouter.launchForResult(22, this, intent);
    }

    private void applyXorMask(byte[] b) {
        StringBuffer buffer = new StringBuffer();
        String mask = "XOR_KEY_PLACEHOLDER_000000";
        for (int i = 0, n = b.length; i < n; i++) {
            buffer.append((byte) (b[i] ^ mask.charAt(i % mask.length())));
        }
    }

    /**
     * Returns null when TextDecoder throws IOException.
     */
    private String decodeAndUnmask(String value) {
        byte[] b;
        try {
            b = TextDecoder.decode(value);
        } catch (IOException e) {
            return null;
        }
        applyXorMask(b);
        return new String(b);
    }

    /**
     * When storage permission is not required, or is already held, the import is queued at once.
     * Otherwise a requester asks with the SAVE_LANDSCAPE reason and onPhotoPermissionResult
     * continues.
     */
    private void handleLandscapeUri(Uri uri) {
        LandscapeStorage landscapeStorage = AppHost.getInstance().getModel().getLandscapeStorage();
        boolean requestExternalStorage = AppLog.storagePermissionRequired && !landscapeStorage.hasStoragePermission();
        if (!requestExternalStorage) {
            queueTask(createImageFetchTask(uri), true);
            return;
        }

        StoragePermissionRequester requester = new StoragePermissionRequester(this, activityResultRouter);
        requester.onResult.addOnce(status -> onPhotoPermissionResult(uri, status));
        requester.request(StoragePermissionRequester.Reason.SAVE_LANDSCAPE);
    }

    /**
     * Shown when AppHost failed to initialize; its OK button finishes the activity.
     */
    private void showLaunchError(final Exception e) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(e.getMessage() + "\nProbably your Android software was modified");
        builder.setTitle("Skyview cannot be launched");
        builder.setPositiveButton("OK", (dialog, which) -> finishActivity(dialog, which));

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void finishActivity(DialogInterface dialog, int which) {
        getActivity().finish();
    }

    /**
     * Undoes what onCreateView and afterAppReady set up. isDisposed is set first so that queued
     * callbacks stop. Controllers created only for some builds, or only after ready, are
     * null-checked before disposal.
     */
    @Override
    public void onDestroyView() {
        if (!disabled && appController != null) {
            isDisposed = true;
            if (verboseLogging) AppLog.log("MainFragment.onDestroyView()");

            appController.onSplashFinish.removeListener(splashListener);
            appController.onSettingsLoaded.removeListener(settingsListener);
            appController.onGlStart.removeListener(emptyListener);
            appController.onReady.removeListener(appReadyListener);
            contentLayout = null;
            Prefs.setLastDestroyTime(TimeUtil.now());
            ReportController report = reportController;
            if (report != null) {
                report.dispose();
            }
            ExternalIntentController externalController = externalIntentController;
            if (externalController != null) {
                externalController.dispose();
                externalIntentController = null;
            }
            GuideController guide = this.guideController;
            if (guide != null) {
                guide.dispose();
                this.guideController = null;
            }
            AdsController ads = adsController;
            if (ads != null) {
                ads.dispose();
                adsController = null;
            }
            pollTimer.onTick.remove(pollTickListener);
            pollTimer = null;
            notificationController.dispose();
            notificationController = null;
            widgetController.dispose();
            widgetController = null;
            rateController.dispose();
            rateController = null;
            BillingWatcher watcher = billingWatcher;
            if (watcher != null) {
                watcher.dispose();
                billingWatcher = null;
            }
            alarmController.dispose();
            alarmController = null;
            permissionController.dispose();
            permissionController = null;
            activityResultRouter.dispose();
            activityResultRouter = null;
            feedbackController = null;
            weatherNotifier = null;
            deepLinkHandler.dispose();
            deepLinkHandler = null;
            StartupTask startupTask2 = startupTask;
            if (startupTask2 != null) {
                startupTask2.dispose();
                startupTask = null;
            }
            exitAdController.dispose();
            exitAdController = null;
            SubscriptionController subscription = subscriptionController;
            if (subscription != null) {
                subscription.dispose();
                subscriptionController = null;
            }
            UpdateManager manager = updateManager;
            if (manager != null) {
                manager.dispose();
                updateManager = null;
            }
            // A landscape select task that is still running is cancelled so it cannot touch the
            // stage after teardown.
            Task selectTask = landscapeSelectTask;
            if (selectTask != null) {
                if (selectTask.isRunning()) {
                    landscapeSelectTask.cancel();
                }
                landscapeSelectTask = null;
            }
            // The GL view loses its touch and key listeners and is removed from the content
            // layout.
            StageContext stageContext = appController.getStageContext();
            if (stageContext != null) {
                GlView glView = stageContext.glView;
                if (glView != null) {
                    RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.main_content);
                    glView.onTouch.removeListener(touchListener);
                    glView.setOnKeyListener(null);
                    layout.removeView(glView);
                }
            }
            // The options listener was added only in afterAppReady, so it is removed only when
            // ready.
            if (appReady) {
                AppHost.getInstance().getModel().getLocationManager();
                Options.getRead().onChange.removeListener(optionsListener);
            }
            if (DebugFlags.isDebug) {
                Task task = FilePurgeManager.instance.getRunningFileTasks();
                task.onStartSignal.remove(fileTaskStartListener);
                task.onFinishSignal.remove(fileTaskFinishListener);
            }
            ((MainActivity) appController.getFragment().getActivity()).onPauseSignal.removeListener(pauseListener);
            // Only a fragment whose startListening ran has these listeners. currentLocation takes
            // one last read before the location listener is removed.
            if (locationListening) {
                appController.getGlThread().dispose(true);
                LocationModel locationModel = appController.getModel().getLocationModel();
                currentLocation = locationModel.getInfo();
                locationModel.onChange.remove(locationUpdateListener);
                StageHost host = stageContext.stageHost;
                host.getGestureController().onSingleDetouch.removeListener(detouchListener);
                host.getLandscapeView().getContainer().onSelectionChange.removeListener(selectionChangeListener);
            }
            // The controller is disposed after every step above that still uses it.
            appController.dispose();
            appController = null;
            rootView = null;
            searchController.dispose();
            landscapeController.dispose();
            landscapeController = null;
            super.onDestroyView();
            return;
        }
        super.onDestroyView();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (verboseLogging) {
            AppLog.log("onWindowFocusChanged(), hasFocus=" + hasFocus);
        }
        hasWindowFocus = hasFocus;
    }

    /**
     * Hooks this fragment into the presenter of a new or restored organizer and registers the code
     * 20 listener for the app settings screen opened by openActivity 12.
     */
    private void bindLocationSearchFragment(LocationOrganizerFragment fragment) {
        fragment.getPresenter().onCloseRequest.addListener(o -> onLocationOrganizerClosed(fragment, o));
        fragment.getPresenter().onVisibilityRequest.addListener(visible -> setLocationOrganizerVisible((boolean) visible));
        fragment.getPresenter().onFinish.addListener(organizerResultListener);
        fragment.getPresenter().onOpenActivity.addListener(openActivityListener);
        fragment.getPresenter().onRequestPermissions.addListener(permissionRequestListener);
        fragment.getPresenter().onSearchOpened.addListener(o -> onSearchOpenedEvent(o));
        fragment.getPresenter().onSearchClosed.addListener(o -> onSearchClosedEvent(o));
        fragment.getPresenter().onToast.add(event -> showToast(event));

        activityResultRouter.register(20, locationOrganizerListener);
    }

    /**
     * Result of the system settings screen (openActivity 13). The busy count is released and the
     * result forwarded only while the organizer is still visible.
     */
    private void onLocationOrganizerAction(ActivityResult info) {
        LocationOrganizerFragment locationOrganizer = locationSearchFragment();
        if (locationOrganizer != null && locationOrganizer.isVisible()) {
            decrementBusy();
            locationOrganizer.getPresenter().onSystemSettingsResult(info);
        }
    }

    private void onLocationOrganizerResult(ActivityResult info) {
        // The app settings screen (openActivity 12) took a busy count for code 20.
        if ((Boolean) info.args[0]) {
            decrementBusy();
        }
        LocationOrganizerFragment locationOrganizer = locationSearchFragment();
        if (locationOrganizer != null) {
            locationOrganizer.getPresenter().refresh();
        }
    }

    /**
     * Result of the location search screen (openActivity 10); the same visibility condition
     * applies to the busy count and the forwarded result.
     */
    private void onLocationSearchActivityResult(ActivityResult info) {
        LocationOrganizerFragment locationOrganizer = locationSearchFragment();
        if (locationOrganizer != null && locationOrganizer.isVisible()) {
            decrementBusy();
            locationOrganizer.getPresenter().onSearchResult(info.requestCode, info.data);
        }
    }

    /**
     * The close request removes the organizer and then, on a later main-loop pass, shows a fresh
     * one with the same initial-home-search mode. Posting places showLocationSearch after the
     * removal transaction, since it expects the slot to be empty.
     */
    private void onLocationOrganizerClosed(LocationOrganizerFragment fragment, Object e) {
        setLocationOrganizerVisible(false);
        mainHandler.post(() -> showLocationOrganizerAction(fragment));
    }

    private void showLocationOrganizerAction(LocationOrganizerFragment fragment) {
        showLocationSearch(fragment.getPresenter().isInitialHomeSearch());
    }

    private LocationOrganizerFragment locationSearchFragment() {
        return (LocationOrganizerFragment) getChildFragmentManager().findFragmentById(R.id.location_search_fragment);
    }

    /**
     * Removes the organizer in every case; the flag only chooses whether the removal fades out.
     */
    private void setLocationOrganizerVisible(boolean visible) {
        LocationOrganizerFragment fragment = locationSearchFragment();
        if (fragment == null) return;

        int exitAnimation = visible ? R.anim.fade_out : 0;
        getChildFragmentManager().beginTransaction().setCustomAnimations(0, exitAnimation).remove(fragment).commitAllowingStateLoss();
    }

    /**
     * A debug assertion requires the slot to be empty. The new organizer is told whether the
     * tutorial is active, and its listeners are bound before it is added.
     */
    private void showLocationSearch(boolean initialHomeSearch) {
        MiscUtils.failIfFalseInDebug(getChildFragmentManager().findFragmentById(R.id.location_search_fragment) == null, "Already shown");
        TutorialController tutorial = getAppController().getTutorialController();
        boolean tutorialActive = tutorial != null && tutorial.isActive();
        LocationOrganizerFragment fragment = LocationOrganizerFragment.Factory.createInstance(initialHomeSearch, tutorialActive);
        bindLocationSearchFragment(fragment);
        getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, 0)
                .add(R.id.location_search_fragment, fragment).commit();
    }

    /**
     * The selection change comes from the stage's landscape container, and the opener runs on the
     * main thread.
     */
    private void onLandscapeSelectionChange(Event event) {
        AppContext.getInstance().mainThread.execute(new LocationSearchOpener(this));
    }

    private void onPollTick(Event event) {
        updateSystemUi();
    }

    private void onPermissionRequest(PermissionRequestEvent event) {
        requestAppPermissions(event.permissions, event.callback);
    }

    private void onOpenActivity(OpenActivityEvent event) {
        openActivity(event.extras, event.activityId);
    }

    /**
     * Only Android Q or later asks; earlier versions report an error instead.
     */
    private void requestWallpaperPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ErrorReporter.report(new IllegalStateException("Wallpaper permission asked prior Android Q"));
            return;
        }
        showLocationPermissionWizard();
    }

    /**
     * A wizard that is still pending is reported, or thrown in debug, and cancelled before a new
     * one starts. The time of asking is stored, and wizardDismissListener clears the field when
     * the wizard finishes.
     */
    private void showLocationPermissionWizard() {
        if (locationPermissionWizard != null) {
            IllegalStateException error = new IllegalStateException("myLocationPermissionWizard is pending");
            if (DebugFlags.isDebug) throw error;
            ErrorReporter.report(error);
            locationPermissionWizard.cancel();
        }

        long time = TimeUtil.now();
        Prefs.locationPermissionAsk.setTime(time);

        locationPermissionWizard = new LocationPermissionWizard(permissionController, 2);
        locationPermissionWizard.setMessage(Localization.get("YoWindow Wallpaper is not able to display your current location."));
        locationPermissionWizard.onFinishSignal.addOnce(wizardDismissListener);
        locationPermissionWizard.start();
    }

    /**
     * Called from onStart when ready, or from afterAppReady when started, so it runs once the
     * fragment is both started and ready.
     */
    private void restoreLocationSearch() {
        BillingWatcher watcher = billingWatcher;
        if (watcher != null) {
            watcher.start();
        }
        landscapeController.onStart();
        if (pendingLocationRestore) {
            LocationOrganizerFragment locationSearchFragment = locationSearchFragment();
            if (locationSearchFragment != null) {
                bindLocationSearchFragment(locationSearchFragment);
                getChildFragmentManager().beginTransaction().attach(locationSearchFragment).commit();
            }
            pendingLocationRestore = false;
        }
    }

    private void pauseWatcher() {
        BillingWatcher watcher = billingWatcher;
        if (watcher != null) {
            watcher.stop();
        }
    }

    /**
     * Before ready this only counts; afterAppReady later passes the count to the controller.
     */
    public void incrementBusy() {
        busyDepth++;
        if (!appReady) {
            return;
        }
        appController.pauseForBusy();
    }

    /**
     * Throws while the GL thread is not ready. Otherwise it lowers the count and calls
     * resumeFromBusy on every call.
     */
    public void decrementBusy() {
        if (!appController.isGlThreadReady()) {
            throw new RuntimeException("gl thread is not ready");
        }
        busyDepth--;
        appController.resumeFromBusy();
    }

    private void openSubscriptionAfterTest() {
        if (testingSale) {
            Dialogs.showSale(getActivity(), false);
        } else {
            openSubscription(0);
        }
    }

    /**
     * Test-only: opens the landscape card for the id "634" through the shortcut controller.
     */
    private void openTestLandscapeCard() {
        String url = LandscapeUrls.createUrl("634");
        shortcutController.openCard(url, null);
    }

    private void testWeatherSettings() {
        openWeatherSettings();
    }

    private void runWeatherNotifierTest() {
        weatherNotifier.runTest();
    }

    private void openRadarForTest() {
        openRadar();
    }

    private void openLocationSearchForTest() {
        openLocationSearch();
    }

    private void openLandscapeOrganizerForTest() {
        landscapeController.openLandscapeOrganizer(null, null);
    }

    /**
     * The message starts as the reported weather's title plus "Confirmed!" when it matches the
     * provider's weather, or "Fixed!" otherwise. With earlier reports, one random draw under 0.5
     * keeps that message, with a second draw under 0.5 replacing it with a request to send weather
     * more often; every other case shows "Thank you!". So with reports there is a 25% chance of
     * the request, 25% of the title and 50% of thanks; with no reports it is always thanks.
     */
    private void showReportThanks() {
        Weather providerWeather = getModel().getMomentModel().weatherController.getProviderWeather();
        String reportedValue = ReportedWeather.last.value;
        WeatherConditions.Companion conditions = WeatherConditions.Companion;
        String title = conditions.getTitle(reportedValue);
        String message;
        if (conditions.matches(reportedValue, providerWeather)) {
            message = "" + title + ". " + Localization.get("Confirmed!");
        } else {
            message = "" + title + ". " + Localization.get("Fixed!");
        }
        long reportCount = WeatherReportPrefs.Companion.getCount();
        String thanks = Localization.get("Thank you!");
        if (reportCount != 0L && Math.random() < 0.5) {
            if (Math.random() < 0.5) {
                message = Localization.get("Send weather more often");
            }
        } else {
            message = thanks;
        }
        appController.getGlThread().runLater(new MessagePresenter(this, message));
    }

    /**
     * Takes a busy count for every id. 9 launches location properties under code 21
     * (onLocationSearchResult); 10 launches location search with a one-shot
     * onLocationSearchActivityResult; 12 launches app settings under code 20
     * (onLocationOrganizerResult); 13 launches system settings with a one-shot
     * onLocationOrganizerAction.
     */
    private void openActivity(Bundle bundle, int activityId) {
        if (verboseLogging) {
            AppLog.log("openActivity()");
        }
        incrementBusy();
        if (activityId == 9) {
            Intent intent = new Intent(getActivity(), LocationPropertiesActivity.class);
            intent.setFlags(intent.getFlags() | 0x4000000);
            intent.putExtras(bundle);
            activityResultRouter.launchForResult(21, this, intent);
        } else if (activityId == 10) {
            activityResultRouter.onResult.addOnce(result -> onLocationSearchActivityResult(result));
            Intent intent = createLocationSearchIntent(getActivity(), bundle);
            activityResultRouter.launch(this, intent);
        } else if (activityId == 12) {
            Intent intent = AndroidUtils.createAppSettingsIntent(getActivity());
            activityResultRouter.launchForResult(20, this, intent);
        } else if (activityId == 13) {
            Intent intent = SystemIntents.createSettingsIntent();
            activityResultRouter.onResult.addOnce(result -> onLocationOrganizerAction(result));
            activityResultRouter.launch(this, intent);
        }
    }

    /**
     * Builds a SEARCH-action intent for LocationSearchActivity that carries the bundle's extras.
     */
    public static Intent createLocationSearchIntent(Context context, Bundle bundle) {
        Intent intent = new Intent(context, LocationSearchActivity.class);
        intent.setFlags(intent.getFlags() | 0x4000000);
        intent.setAction("android.intent.action.SEARCH");
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Returns null when YoServer.locationServerUrl is null, so callers must check before building
     * the intent. The language is converted to the server's form.
     */
    public static Bundle createLocationSearchBundle(String query, boolean showRecents) {
        Bundle bundle = new Bundle();
        bundle.putString("query", query);
        String serverUrl = YoServer.locationServerUrl;
        if (serverUrl == null) {
            AppLog.error("locationServerUrl is null, skipped");
            return null;
        }
        bundle.putString("extraServerUrl", serverUrl);
        bundle.putString("extraLanguage", Localization.toServerLanguage(Localization.getCurrentLanguage()));
        bundle.putBoolean("extra_show_recents", showRecents);
        return bundle;
    }

    private void flushHttpCache() {
        // HttpResponseCache is looked up reflectively and flushed only when one is installed
        try {
            Object cache = Class.forName("android.net.http.HttpResponseCache").getMethod("getInstalled").invoke(null);
            if (cache != null) {
                Class.forName("android.net.http.HttpResponseCache").getMethod("flush").invoke(cache);
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * On API 19 or later, fullscreen is applied through the content layout's system UI visibility;
     * older versions set or clear window flags.
     */
    private void applyFullscreen(boolean fullscreen) {
        if (Build.VERSION.SDK_INT >= 19) {
            applyImmersive(fullscreen);
        } else if (fullscreen) {
            getActivity().getWindow().setFlags(1024, 1024);
        } else {
            getActivity().getWindow().clearFlags(1024);
            getActivity().getWindow().setFlags(1024, 2048);
        }
    }

    /**
     * The base flags depend on the status bar preference, and fullscreen ORs more bits onto them;
     * the result goes on the content layout, so it must not be null.
     */
    @TargetApi(19)
    private void applyImmersive(boolean fullscreen) {
        int flags;
        if (!Prefs.isStatusBarVisible()) {
            flags = 1028;
        } else {
            flags = 0;
        }
        int visibility = fullscreen ? flags | 0x404 | 0xa02 : flags;
        contentLayout.setSystemUiVisibility(visibility);
    }

    /**
     * Main thread only. The window leaves fullscreen when the status bar is visible and either the
     * API is 19 or later or the fullscreen preference is off; otherwise it forces fullscreen.
     */
    private void applyWindowFlags() {
        AppContext.getInstance().mainThread.assertThread();
        if (Prefs.isStatusBarVisible() && (Build.VERSION.SDK_INT >= 19 || !Prefs.isFullscreen())) {
            getActivity().getWindow().clearFlags(1024);
            getActivity().getWindow().setFlags(1024, 2048);
        } else {
            getActivity().getWindow().setFlags(1024, 1024);
        }
    }

    /**
     * Does nothing while a guide is already running; otherwise it starts the new-landscapes guide
     * as forced.
     */
    private void showNewLandscapesGuide() {
        if (guideController.getCurrentGuide() != null) {
            return;
        }
        Guide guide = new NewLandscapesGuide(guideController);
        guide.isForced = true;
        guideController.start(guide);
    }

    private void onReportDialogDismiss(ReportWeatherDialog dialog, DialogInterface dialogInterface) {
        onReportDialogClosed(dialog);
    }

    /**
     * Ignored after disposal. It pairs with onDialogOpen in openReportWeatherDialog, resets the
     * open flag, and shows the thanks message only when a report was sent.
     */
    private void onReportDialogClosed(ReportWeatherDialog dialog) {
        if (isDisposed) {
            return;
        }
        appController.onDialogClose(false);
        myReportDialogOpen = Boolean.FALSE;
        if (dialog.isReportSent) {
            showReportThanks();
        }
    }

    /**
     * Uses permission request code 2; onRequestPermissionsResult passes the result back to
     * permissionController.
     */
    @TargetApi(23)
    public void requestAppPermissions(String[] permissions, PermissionCallback callback) {
        permissionController.request(2, permissions, callback);
    }

    /**
     * The busy count is released in onCurrentWeatherSettingsResult.
     */
    public void openCurrentWeatherSettings() {
        incrementBusy();
        Intent intent = new Intent(getActivity(), CurrentWeatherSettingsActivity.class);
        activityResultRouter.onResult.addOnce(result -> onCurrentWeatherSettingsResult(result));
        activityResultRouter.launch(this, intent);
    }

    public void openSubscription(int source) {
        openSubscriptionActivity(source);
    }

    /**
     * The close listener is added before the report opens and removes itself on the first close,
     * so each openReport releases exactly one busy count.
     */
    public void openReport() {
        reportController.onCloseSignal.addListener(new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                reportController.onCloseSignal.removeListener(this);
                decrementBusy();
            }
        });
        incrementBusy();
        reportController.open();
    }

    /**
     * Ignored when an organizer is already shown. It opens in initial-home-search mode when no
     * location is selected.
     */
    public void openLocationSearch() {
        LocationOrganizerFragment fragment = locationSearchFragment();
        if (fragment != null) {
            AppLog.info("MainFragment", "openLocationSearch: already openned");
            return;
        }
        showLocationSearch(AppHost.getInstance().getModel().getLocationManager().getSelectedId() == null);
    }

    /**
     * Launched under code 19; onLandscapeResult handles the result and releases the busy count.
     */
    public void openOptionsActivity() {
        if (verboseLogging) {
            AppLog.log("MainFragment.openOptionsActivity()");
        }
        incrementBusy();
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        intent.setFlags(intent.getFlags() | 0x4000000);
        activityResultRouter.launchForResult(19, this, intent);
    }

    public ActivityResultController getActivityResultController() {
        return activityResultRouter;
    }

    public MainAppController getAppController() {
        return appController;
    }

    /**
     * Guarded by myReportDialogOpen. The controller is told a dialog is open, and the dismiss
     * callback closes that pairing in onReportDialogClosed.
     */
    public void openReportWeatherDialog() {
        if (myReportDialogOpen) {
            AppLog.warning("ReportWeatherDialog is already open");
            return;
        }
        myReportDialogOpen = Boolean.TRUE;
        ReportWeatherDialog dialog = new ReportWeatherDialog();
        dialog.onDismissListener = dialogInterface -> onReportDialogDismiss(dialog, dialogInterface);
        appController.onDialogOpen(false);
        dialog.show(getFragmentManager(), "send_weather_dialog");
    }

    public UpdateManager getUpdateManager() {
        return updateManager;
    }

    /**
     * Opens the product's store url with a view intent and falls back to a fixed store page when
     * no activity handles it.
     */
    public void openStore() {
        String storeUrl = LocationBootstrap.getProductUrl();
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(storeUrl));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent fallback = new Intent("android.intent.action.VIEW");
            fallback.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"));
            startActivity(fallback);
        }
    }

    public RateAppController getRateController() {
        return rateController;
    }

    /**
     * Logs a warning and does nothing before ready. subscriptionController is created in
     * afterAppReady, and only for the free edition.
     */
    public void openSubscriptionActivity(int source) {
        if (!appReady) {
            AppLog.warn("openSubscriptionActivity() was not called");
            return;
        }
        subscriptionController.open(source);
    }

    public GuideController getGuideController() {
        return guideController;
    }

    @TargetApi(16)
    public void openWallpaperPicker() {
        openLiveWallpaper();
    }

    public ShortcutController getShortcutController() {
        return shortcutController;
    }

    /**
     * Tries, in order, the live wallpaper change screen for this package's wallpaper service, the
     * generic live wallpaper chooser and one more wallpaper action; only when all three fail does
     * it show an error dialog. The one-shot result listeners do nothing.
     */
    public void openLiveWallpaper() {
        Activity activity = getActivity();
        try {
            ComponentName name = new ComponentName(activity.getPackageName(), "yo.wallpaper.Wallpaper");
            Intent intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
            intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", name);
            activityResultRouter.onResult.addOnce(result -> {
            });
            activityResultRouter.launch(this, intent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
                activityResultRouter.onResult.addOnce(result -> {
                });
                activityResultRouter.launch(this, intent);
            } catch (ActivityNotFoundException e2) {
                try {
                    Intent intent = new Intent();
                    intent.setAction("com.bn.nook.CHANGE_WALLPAPER");
                    startActivity(intent);
                } catch (ActivityNotFoundException e3) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("Live wallpaper error");
                    builder.setTitle(":(");
                    builder.create().show();
                }
            }
        }
    }

    public LandscapeController getLandscapeController() {
        return landscapeController;
    }

    /**
     * The busy count is released in onWeatherSettingsResult.
     */
    public void openWeatherSettings() {
        incrementBusy();
        Intent intent = new Intent(getActivity(), WeatherSettingsActivity.class);
        activityResultRouter.onResult.addOnce(result -> onWeatherSettingsResult(result));
        activityResultRouter.launch(this, intent);
    }

    /**
     * Main thread only; the value is refreshed by the location listener and in afterAppReady.
     */
    public GeoLocationInfo getCurrentLocation() {
        AppContext.getInstance().mainThread.assertThread();
        return currentLocation;
    }

    public long getLastTouchTime() {
        return myLastTouchTime;
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @TargetApi(23)
    public void requestStoragePermission(PermissionCallback callback) {
        permissionController.request(3, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, callback);
    }

    public AppModel getModel() {
        return getAppController().getModel();
    }

    public NotificationController getNotificationController() {
        return notificationController;
    }

    public PermissionUiController getPermissionController() {
        return permissionController;
    }

    public void refreshWidgets() {
        widgetController.refresh();
    }

    public WidgetController getWidgetController() {
        return widgetController;
    }

    public FeedbackController getFeedbackController() {
        return feedbackController;
    }

    public WeatherNotifier getWeatherNotifier() {
        return weatherNotifier;
    }

    /**
     * Before ready, only the latest result is kept; an earlier one is overwritten with a warning,
     * and afterAppReady replays it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (verboseLogging) {
            AppLog.log("MainFragment.onActivityResult(), requestCode=" + requestCode);
        }
        if (appReady) {
            dispatchActivityResult(requestCode, resultCode, data, true);
            return;
        }
        if (myPendingActivityResult != null) {
            AppLog.warn("MainFragment.onActivityResult(), myAppReadyActivityResult is not null, overwritten");
        }
        myPendingActivityResult = new PendingActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs only when the orientation changes. The width before layout is captured, and a one-shot
     * layout listener fires globalLayoutSignal once the width differs.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        int orientation = configuration.orientation;
        super.onConfigurationChanged(configuration);
        if (lastOrientation != orientation) {
            lastOrientation = orientation;
            ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
            int width = rootView.getWidth();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (rootView.getWidth() != width) {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        globalLayoutSignal.fire();
                    }
                }
            });
        }
    }

    /**
     * Disabled fragments skip setup. A restored location organizer is detached now and rebound and
     * reattached in restoreLocationSearch, so it shows again only with this fragment's listeners
     * bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (disabled) {
            return;
        }
        savedState = savedInstanceState;
        isFreshStart = savedInstanceState == null;
        isPaused = ((MainActivity) getActivity()).isPaused();
        if (!isFreshStart) {
            LocationOrganizerFragment fragment = locationSearchFragment();
            pendingLocationRestore = fragment != null;
            if (fragment != null) {
                getChildFragmentManager().beginTransaction().detach(fragment).commit();
            }
        }
        activityTracker = new ActivityTracker();
        activityTracker.attach(getActivity());
        reviewController = AppHost.getInstance().reviewFactory.create();
    }

    /**
     * Test flags are read from the launch intent first. Init, library or resource failures return
     * the bare view and leave appController null, so the lifecycle overrides take their plain
     * super paths.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        if (verboseLogging) {
            AppLog.log("MainFragment.onCreate(), action=" + getActivity().getIntent().getAction());
        }
        Intent intent = getActivity().getIntent();
        testingWidgets = intent.getBooleanExtra("testing_widgets", false);
        testingSubscriptions = intent.getBooleanExtra("testing_subscriptions", false);
        testingSale = intent.getBooleanExtra("testing_sale", false);
        testLandscapeCard = intent.getBooleanExtra("test_landscape_card", false);
        testingWeatherSettings = intent.getBooleanExtra("testing_weather_settings", false);
        testingWithTestController = intent.getBooleanExtra("testing_with_test_controller", false);
        testingOpenComment = intent.getBooleanExtra("testing_open_comment", false);
        testingAlarm = intent.getBooleanExtra("testing_alarm", false);
        testingRadar = intent.getBooleanExtra("testing_radar", false);
        testingLocationSearch = intent.getBooleanExtra("testing_location_search", false);
        testingLandscapeOrganizer = intent.getBooleanExtra("testing_landscape_organizer", false);
        long currentTimeMillis = System.currentTimeMillis();
        View view = rootView = inflater.inflate(R.layout.mobile_root_fragment, group, false);
        if (disabled) {
            return view;
        }
        DeviceInfo.isColdStart = false;
        getActivity().getWindow().setBackgroundDrawable(null);
        if (AppHost.getInstance().initError != null) {
            showLaunchError(AppHost.getInstance().initError);
            return rootView;
        }
        if (AppContext.rslibLoadError) {
            Dialogs.showResourceError(getActivity(), "rslib");
            ErrorReporter.report(new RuntimeException("Rslib load error reported"));
            return rootView;
        }
        if (AppContext.resourceError != null) {
            Dialogs.showResourceError(getActivity(), AppContext.resourceError);
            ErrorReporter.report(new RuntimeException("Resource NOT found dialog shown"));
            return rootView;
        }
        // createCount only warns when this runs more than once.
        if (++createCount > 1) {
            AppLog.warn("MainFragment.onCreate() called more than 1 time, count=" + createCount);
        }
        progressView = (ProgressView) rootView.findViewById(R.id.progress_view);
        guideController = new GuideController(this);
        reportController = new ReportController(this);
        if (AppBuild.store != LocationBootstrap.Store.HUAWEI) {
            externalIntentController = new ExternalIntentController(this);
        }
        notificationController = new NotificationController(this);
        widgetController = new WidgetController(this);
        rateController = new RateAppController(this);
        if (AppBuild.store != LocationBootstrap.Store.HUAWEI) {
            billingWatcher = new BillingWatcher(this);
        }
        alarmController = new AlarmController(this);
        deepLinkHandler = new DeepLinkHandler(this);
        exitAdController = new ExitAdController(this);
        feedbackController = new FeedbackController(this);
        weatherNotifier = new WeatherNotifier(this);
        permissionController = new PermissionUiController(this);
        // Fixed registrations: 19 for the settings screen, 21 for location properties and 22 for
        // the photo editor.
        activityResultRouter = new ActivityResultController();
        activityResultRouter.register(19, landscapeResultListener);
        activityResultRouter.register(21, locationSearchListener);
        activityResultRouter.register(22, photoResultListener);
        // Debug builds get no update manager, so update checks fall back to the update screen and
        // onResume goes on to the notification update.
        if (!DebugFlags.isDebug) {
            updateManager = new UpdateManager(this);
        }
        landscapeController = new LandscapeController(this);
        shortcutController = new ShortcutController(landscapeController);
        shortcutController.setLandscapeController(landscapeController);
        if (bundle != null) {
            landscapeController.restoreState();
        }
        RelativeLayout layout = contentLayout = (RelativeLayout) rootView.findViewById(R.id.main_content);
        // Only a fresh start handles the launch intent, so a recreated fragment does not process
        // it again.
        if (isFreshStart) {
            handleIntent(intent);
        }
        // A parse failure shows a toast and carries on with whatever the input holds.
        LaunchInput input = new LaunchInput();
        try {
            input.parse(intent);
        } catch (YoActivityInputException e) {
            Toast.makeText(getActivity(), Localization.get("Landscape load error"), Toast.LENGTH_SHORT).show();
        }
        appController = new MainAppController(this);
        appController.attachRootView(rootView);
        MainAppController controller = appController;
        controller.launchInput = input;
        controller.onSplashFinish.addListener(splashListener);
        appController.onSettingsLoaded.addListener(settingsListener);
        appController.onReady.addListener(appReadyListener);
        appController.onGlStart.addListener(emptyListener);
        appController.init();
        appController.handleIntent(intent);
        appController.attachContent(layout);
        ((MainActivity) appController.getFragment().getActivity()).onPauseSignal.addListener(pauseListener);
        lastOrientation = appController.getAndroidContext().getResources().getConfiguration().orientation;
        getActivity().setVolumeControlStream(3);
        // Poll timer with a 5000 ms delay; afterAppReady starts it and touchListener restarts it.
        pollTimer = new Timer(5000L, 1);
        pollTimer.onTick.add(pollTickListener);
        SearchController search = searchController = new SearchController(appController, this);
        String landscapeId = input.landscapeId;
        if (landscapeId != null) {
            search.setLandscape(landscapeId);
        }
        long currentTimeMillis1 = System.currentTimeMillis();
        if (verboseLogging) {
            AppLog.log("MainFragment.onCreateView(), ms=" + (currentTimeMillis1 - currentTimeMillis));
        }
        return rootView;
    }

    /**
     * Request codes that permissionController did not issue are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        if (!permissionController.isOwnRequestCode(code)) {
            return;
        }
        permissionController.onRequestPermissionsResult(code, permissions, grantResults);
    }

    /**
     * Handlers are asked in order and the first to consume the press wins: alarm, location
     * organizer, landscape card, landscape controller, stage UI and search. Nothing is consumed
     * before ready.
     */
    @Override
    public boolean onBackPressed() {
        if (verboseLogging) {
            AppLog.log("MainFragment.onBackPressed()");
        }
        if (disabled) {
            return false;
        }
        if (!appReady) {
            return false;
        }
        if (alarmController.onBackPressed()) {
            return true;
        }
        LocationOrganizerFragment locationOrganizer = (LocationOrganizerFragment) getChildFragmentManager()
                .findFragmentById(R.id.location_search_fragment);
        if (locationOrganizer != null && locationOrganizer.doBackPressed()) {
            return true;
        }
        FragmentManager childFragmentManager = getChildFragmentManager();
        Fragment fragment = childFragmentManager.findFragmentById(R.id.landscape_organizer_container);
        if (fragment != null && fragment instanceof LandscapeCardFragment) {
            childFragmentManager.popBackStack();
            return true;
        }
        if (landscapeController.onBackPressed()) {
            return true;
        }
        if (appController.getUi().handleBackPress()) {
            return true;
        }
        if (searchController.handleBackPress()) {
            return true;
        }
        // The exit ad needs a free, unlicensed build that is not on the store constant tested
        // here, exit ads on and ads not disabled, orientation value 1 or a non-phone device, and a
        // launch count at least the remote minimum unless in debug.
        int orientation = appController.getAndroidContext().getResources().getConfiguration().orientation;
        long minLaunchCount = AppHost.getInstance().getRemoteConfig().getLong("exit_ad_minimal_launch_count");
        PremiumState license = AppHost.getInstance().getModel().getLicenseManager();
        if (license.isFreeStoreBuild() && license.isUnlicensed() && AppBuild.store != LocationBootstrap.Store.HUAWEI
                && Prefs.isExitAdEnabled() && !AdsPrefs.isDisabled()
                && (orientation == 1 || !DeviceInfo.isPhone) && (Prefs.getLaunchCount() >= minLaunchCount || DebugFlags.isDebug)) {
            exitAdController.openDialog();
            return true;
        }
        return false;
    }

    /**
     * The intent is stored on the activity so getIntent returns it. Its launch input is parked for
     * the next resume after ready, and the intent goes through both handleIntent and the
     * controller.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (disabled) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (verboseLogging) {
            AppLog.log("MainFragment.onNewIntent(), action=" + (intent != null ? intent.getAction() : null));
        }
        if (getActivity() != null) {
            getActivity().setIntent(intent);
        }
        LaunchInput input = new LaunchInput();
        try {
            input.parse(intent);
        } catch (YoActivityInputException e) {
            Toast.makeText(getActivity(), Localization.get("Landscape load error"), Toast.LENGTH_SHORT).show();
        }
        pendingAppReadyInput = input;
        handleIntent(intent);
        appController.handleIntent(intent);
        long currentTimeMillis1 = System.currentTimeMillis();
        if (verboseLogging) {
            AppLog.log("MainFragment.onCreateView(), ms=" + (currentTimeMillis1 - currentTimeMillis));
        }
    }

    /**
     * Runs a settings action deferred by handleLandscapeResult now that the fragment has fully
     * resumed.
     */
    @Override
    public void onPostResume() {
        if (verboseLogging) {
            AppLog.log("MainFragment.onPostResume()");
        }
        postResumed = true;
        int requestCode = this.pendingRequestCode;
        if (requestCode != -1) {
            handleRequestCode(requestCode);
            this.pendingRequestCode = -1;
        }
    }

    /**
     * A double touch on the stage, in debug and beta builds, runs the test command.
     */
    public void onStageDoubleTouch() {
        runTestCommand();
    }

    /**
     * The stage screen is the main screen's own, so the event box's click has nothing more to
     * open.
     */
    public void onEventBoxClick() {
        AppLog.log("MainFragment.onEventBoxClick()");
    }

    public void showWeatherReportDialog() {
        openReportWeatherDialog();
    }

    public boolean isAppReady() {
        return appReady;
    }

    /**
     * AppLog.testMode is checked before scriptTestMode, and either test runs on the GL thread. It
     * returns false when neither mode is on.
     */
    public boolean runTestCommand() {
        if (AppLog.testMode) {
            appController.getGlThread().queueEvent(() -> runPrimaryTest());
            return true;
        }
        if (AppLog.scriptTestMode) {
            appController.getGlThread().queueEvent(() -> runSecondaryTest());
            return true;
        }
        return false;
    }

    /**
     * Requests an interstitial only when the controller provides one.
     */
    public void showInterstitial() {
        InterstitialController controller = appController.getInterstitialController();
        if (controller != null) {
            controller.requestShow();
        }
    }

    /**
     * An empty or null id without isHome only applies any change and returns. Home maps to
     * "#home", and an id equal to the selection with geolocation off also becomes "#home". A
     * non-home id missing from LocationInfoCollection throws. useVillageLandscape gives the
     * resolved location the village landscape and fixes it as home. The choice is then selected,
     * applied, and the controller is told.
     */
    public void onLocationOrganizerFinish(LocationOrganizerResult result) {
        String locationId = result.locationId;
        boolean isHome = result.isHome;
        boolean isChanged = result.isChanged;
        MiscUtils.failIfFalseInDebug(!"".equals(locationId), "Empty string NOT allowed");
        if (locationId != null) {
            searchController.onLocationSelected(locationId, isHome);
        }
        showInterstitial();
        LocationManager man = AppHost.getInstance().getModel().getLocationManager();
        if (TextUtils.isEmpty(locationId) && !isHome) {
            if (isChanged) {
                man.apply();
            }
            return;
        }
        String selectedId = man.getSelectedId();
        String id;
        if (isHome) {
            id = "#home";
        } else {
            id = locationId;
        }
        if (id.equals(selectedId) && !man.isGeoLocationEnabled()) {
            id = "#home";
        }
        if (!"#home".equals(id) && LocationInfoCollection.get(id) == null) {
            throw new RuntimeException("LocationInfo not found, selectedId=" + id);
        }
        if (result.useVillageLandscape && locationId != null) {
            GeoLocationInfo info = LocationInfoCollection.get(man.resolveId(id));
            info.setLandscapeId("com.yowindow.village");
            info.apply();
            man.setFixedHomeId(locationId);
        }
        if (!TextUtils.isEmpty(id)) {
            man.select(id, "#home".equals(id));
        } else {
            String firstId = man.findFirstId();
            if (firstId != null) {
                man.selectId(firstId);
            } else {
                AppLog.warn("AppViewController.onLocationOrganizerFinish(), man.ids.size() == 0");
            }
        }
        man.apply();
        appController.onLocationSelected(true);
    }

    /**
     * Listener type for router results; its args[0] Boolean decides whether the handlers release a
     * busy count.
     */
    public interface ActivityResultListener extends EventListener<ActivityResult> {
    }

    /**
     * Copy of an activity result that arrived before ready, kept so afterAppReady can dispatch it
     * later.
     */
    public class PendingActivityResult {
        private int requestCode;
        private int resultCode;
        private Intent data;

        public PendingActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        public Intent getData() {
            return data;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getResultCode() {
            return resultCode;
        }
    }
}
