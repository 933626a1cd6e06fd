package yo.host;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.android.deskclock.AlarmInitReceiver;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.messaging.FirebaseMessaging;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kit.android.AppContext;
import kit.android.InAppReviewController;
import lib.core.AppLog;
import base.android.bitmap.BitmapConfig;
import base.android.bitmap.BitmapManager;
import rs.lib.mp.event.Signal;
import lib.android.system.location.GeoLocationMonitor;
import base.android.platform.util.FileUtils;
import base.android.theme.ThemeManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.res.AppInfo;
import app.ui.BaseFragment;
import app.ui.SingleFragmentActivity;
import core.app.weather.view.page.PageCache;
import core.app.weather.view.page.PageRegistry;
import core.debug.DebugConfig;
import core.landscape.config.CoreConfig;
import core.stage.view.debug.ViewDebug;

import rs.lib.mp.Runnable;
import rs.lib.mp.DebugFlags;
import rs.lib.mp.Platform;
import rs.lib.mp.PlatformSdk;
import rs.lib.mp.RequestHandler;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.Analytics;
import rs.lib.mp.TraceConfig;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.net.HttpClientHolder;
import rs.lib.mp.net.DownloadConfig;
import rs.lib.mp.network.ServerSettings;
import rs.lib.mp.storage.Storage;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.WorkWatcher;
import rs.lib.mp.time.TimeUtil;
import rs.lib.mp.time.Timer;
import rs.lib.util.BooleanUtils;
import rs.lib.util.MiscUtils;

import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.alarm.AlarmController;
import yo.alarm.lib.AlarmConfig;
import yo.alarm.lib.AlarmListener;
import yo.alarm.lib.AlarmRegistry;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.provider.AlarmProviders;
import yo.alarm.AlarmEvents;
import yo.host.billing.CacheManager;
import yo.host.firebase.FirebaseHelper;
import yo.host.location.LocationBinder;
import yo.host.service.OngoingNotificationService;
import yo.host.startup.AppBuild;
import yo.host.startup.HostLoadTask;
import yo.host.startup.LocationBootstrap;
import yo.host.startup.PreloadTask;
import rs.lib.mp.locale.Localization;
import yo.host.startup.prefs.LocaleHelper;
import yo.host.startup.prefs.NotificationSettings;
import yo.host.startup.prefs.Prefs;
import yo.host.status.AppStatusTracker;
import yo.host.sync.SyncTask;
import yo.host.theme.ThemeStore;
import yo.host.widgets.WidgetSync;
import yo.host.work.BackgroundWork;
import yo.lib.model.landscape.LoadShowcaseTask;
import yo.lib.model.repository.Options;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LocationServer;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.refresh.LocationRefresher;
import yo.notification.NotificationController;
import yo.notification.channel.NotificationChannels;
import yo.notification.rain.RainNotifier;
import yo.notification.rain.WeatherUpdateWorker;
import yo.notification.temperatureleap.TemperatureLeapNotifier;
import yo.wallpaper.WallpaperSettings;
import yo.widget.WidgetController;
import yo.widget.WidgetManager;

/**
 * Process-wide host singleton. The constructor registers the instance and does the early setup.
 * requestLoad runs a single HostLoadTask, and when it finishes, loadApp wires up networking,
 * analytics, location, notifications, widgets and alarms. The fields below hold the objects that
 * loadApp creates, so most getters return null until loading has finished.
 */
@SuppressWarnings({"deprecation", "unused"})
public class AppHost {
    // Set in the constructor and used to log how long construction took.
    public static long startTimeMillis;
    // Assigned as the first constructor step, before the self-test, so getInstance works even when
    // initError is set. Nothing in this class clears it.
    private static AppHost instance;
    // Created on the first requestLoad call and reused for every later call; isLoadFinished reads
    // it.
    private HostLoadTask loadTask;
    // Assigned once through setModel; loadApp throws if it is still null when loading completes.
    private LocationBootstrap model;
    // Created in loadApp. Page, save and location tasks are added to it, and waitForWorkFinish
    // waits on it, so runAfterWorkFinished may only be called after loading.
    private WorkWatcher workWatcher;
    // Locale the current location monitor was built for; the options listener compares it to
    // decide whether to rebuild the monitor.
    private String localeId;
    private BackgroundWork backgroundWork;
    private StartupTasks startupTasks;
    private StatsTracker statsTracker;
    private CacheManager cacheManager;
    private MediaWatcher mediaWatcher;
    private WidgetManager widgetController;
    private SyncTask sync;
    private NotificationController notificationController;
    private TemperatureLeapNotifier temperatureLeapNotifier;
    private RainNotifier rainNotifier;
    // Created lazily by myDelayedRefreshListener and shared by every save task that finishes.
    private Timer timer;
    private AlarmController alarmManager;
    public String appId;
    public PageCache pageCache;
    public AppEventsLogger analyticsLogger;
    public final InAppReviewController.Factory reviewFactory = InAppReviewController::new;
    // Subscribed to appStatus in loadApp; every status change reapplies the remote location
    // settings.
    private EventListener appStatusListener = obj -> onAppStatusChange(obj);
    // Registered in the constructor for SCREEN_ON and SCREEN_OFF, and it keeps screenOn in step
    // with the device. Events fire only on a real change of the cached state, so repeated
    // broadcasts of the same state stay silent.
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.intent.action.SCREEN_ON".equals(action)) {
                // The actual screen state is re-read, not taken from the action. If it differs
                // from the cache, the matching event fires, which can be screenOffEvent even
                // though the action was SCREEN_ON.
                boolean isScreenOn = FileUtils.isScreenOn(AppHost.this.getContext());
                if (AppHost.this.screenOn != isScreenOn) {
                    AppHost.this.screenOn = isScreenOn;
                    if (isScreenOn) {
                        AppLog.log("Host.onScreenOn()");
                        AppHost.this.screenOnEvent.fire();
                    } else {
                        AppLog.log("Host.onScreenOff2()");
                        AppHost.this.screenOffEvent.fire();
                    }
                }
                return;
            }
            // SCREEN_OFF fires only when the cache says on. A second SCREEN_OFF in a row finds
            // screenOn false and does nothing.
            if ("android.intent.action.SCREEN_OFF".equals(action) && AppHost.this.screenOn) {
                AppHost.this.screenOn = false;
                AppLog.log("Host.onScreenOff()");
                AppHost.this.screenOffEvent.fire();
            }
        }
    };
    // Runs on every options change. It first re-evaluates the ongoing notification service. Then,
    // if the locale id changed (for example "en" to "de"), it builds a new location monitor for
    // that locale; an unchanged locale leaves the monitor alone.
    private EventListener optionsChangeListener = new EventListener() {
        @Override
        public void onEvent(Object obj) {
            AppHost.this.updateForegroundService();
            String currentLocaleId = LocaleHelper.getLocaleId();
            if (!MiscUtils.equalsNullSafe(AppHost.this.localeId, currentLocaleId)) {
                AppHost.this.localeId = currentLocaleId;
                // The cast holds because loadApp installs a LocationBinder as the geo-location
                // source in the same call that subscribes this listener.
                LocationBinder binder = (LocationBinder) AppHost.getInstance().getModel().getLocationModel().getGeoLocations();
                binder.setLocationMonitor(services.createLocationMonitor(application, AppHost.this.localeId));
            }
        }
    };
    // Added to PageRegistry events in loadApp; every task in those events joins workWatcher so
    // that deferred actions wait for it.
    private EventListener myLoadCompletionListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Task task = ((TaskEvent) event).getTask();
            AppHost.this.workWatcher.add(task);
        }
    };
    // Tracks each options save task and, once the task finishes, schedules the delayed media
    // refresh.
    private EventListener mySaveTaskListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Task task = ((TaskEvent) event).getTask();
            AppHost.this.workWatcher.add(task);
            task.onFinishSignal.addOnce(AppHost.this.myDelayedRefreshListener);
        }
    };
    // Tracks tasks started by the location repository in workWatcher.
    private EventListener<Event> myStartSignalListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Task task = ((TaskEvent) event).getTask();
            AppHost.this.workWatcher.add(task);
        }
    };
    // Debounces media refreshes behind one shared 20000 ms timer. Each finished save stops and
    // restarts it, so saves finishing at 0 s and 5 s lead to one refresh scheduled from the
    // second, not two.
    private EventListener myDelayedRefreshListener = new EventListener<Event>() {
        private void onTimerTick(Event event) {
            AppHost.this.mediaWatcher.refresh();
        }

        @Override
        public void onEvent(Event event) {
            if (AppHost.this.timer == null) {
                AppHost.this.timer = new Timer(20000L, 1);
                AppHost.this.timer.onTick.add(tick -> onTimerTick(tick));
            }
            AppHost.this.timer.stop();
            AppHost.this.timer.start();
        }
    };
    // Subscribed to the AppLog dispatcher in the constructor; it ignores every event.
    private EventListener noOpTaskListener = (EventListener<Object>) event -> {};
    // Lets shared code ask whether the host has loaded and request a load; both methods go through
    // the singleton rather than this instance.
    public RequestHandler requestHandler = new RequestHandler() {
        @Override
        public boolean isReady() {
            return AppHost.getInstance().isLoadFinished();
        }

        @Override
        public void request(Runnable callback) {
            AppHost.getInstance().requestLoad(callback);
        }
    };
    // Fired by updateForegroundService each time the ongoing notification state flips.
    public Signal loadEvent = new Signal<>();
    // Fired only on the transitions of foregroundCount between 0 and 1, in either direction.
    public Signal foregroundEvent = new Signal<>();
    public Signal screenOnEvent = new Signal<>();
    public Signal screenOffEvent = new Signal<>();
    public HostServices services = new HostServices();
    public HostCallbacks callbacks = new HostCallbacks();
    public ThemeStore themeStore = new ThemeStore();
    // Number of pushForeground calls minus popForeground calls; isForeground is true while it is
    // non-zero.
    private int foregroundCount = 0;
    private boolean activityPaused = false;
    // Time of the last popForeground with toBackground set; it stays 0 until the first one.
    private long lastBackgroundTime = 0L;
    // Last state applied to OngoingNotificationService, so the service is started or stopped only
    // when the wanted state differs.
    private boolean ongoingNotificationActive = false;
    // Held in a HashSet, so adding the same listener twice registers it once, and the notification
    // order is unspecified.
    private Set<OrientationListener> orientationListeners = new HashSet<>();
    private boolean traceEnabled = false;
    private boolean traceLoad = false;
    private final YoWindowApplication application;
    // Non-null when runSelfTest failed; in that case the constructor skips all other setup, and
    // the fields it would create stay null.
    public Exception initError;
    private final AlarmEvents alarmEvents = new AlarmEvents();
    // Last orientation seen; onConfigurationChanged compares against it to notify listeners only
    // on real changes.
    private int orientation;
    public PlatformSdk platformSdk;
    public Platform platform;
    private ConfigDispatcher configDispatcher;
    public ThemeManager themeManager;
    private ActionDispatcher actionDispatcher;
    private AppStatusTracker appStatus;
    private ActivityTracker activityTracker;
    private AlarmSetup alarmSetup;
    // Cached screen state, set in the constructor before the receiver is registered and updated
    // only by screenReceiver.
    private boolean screenOn;

    // Build and debug flags are set before the self-test. Everything else runs only if the test
    // passes. Inside, the order matters: Analytics and ErrorReporter get their platform before
    // AppContext.init and the later setup, the screen state is read before the receiver is
    // registered, and notification channels are created only after the resource check.
    private AppHost(YoWindowApplication yoWindowApplication) {
        instance = this;
        application = yoWindowApplication;
        LocationBootstrap.licenseType = LocationBootstrap.LicenseType.UNLIMITED;
        AppBuild.debugBuild = Boolean.TRUE;
        AppBuild.store = LocationBootstrap.Store.PLAY_STORE;
        DebugFlags.devMode = false;
        AppBuild.store = LocationBootstrap.Store.BETA;
        startTimeMillis = System.currentTimeMillis();
        if (traceEnabled) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 83886080);
        }
        if ((initError = runSelfTest()) == null) {
            // This is the fallback if resources or configuration are missing.
            orientation = Configuration.ORIENTATION_PORTRAIT;
            // Resources or configuration being null is reported but does not stop construction;
            // orientation keeps the portrait default.
            Resources resources = yoWindowApplication.getResources();
            if (resources != null) {
                Configuration configuration = resources.getConfiguration();
                if (configuration != null) {
                    orientation = configuration.orientation;
                } else {
                    ErrorReporter.report(new IllegalStateException("myApplication.getResources().getConfiguration() is null"));
                }
            } else {
                ErrorReporter.report(new IllegalStateException("myApplication.getResources() is null"));
            }
            DebugFlags.isDebug = !AppBuild.debugBuild;
            DebugFlags.isBeta = AppBuild.store == LocationBootstrap.Store.BETA || !AppBuild.debugBuild;
            MainFragment.verboseLogging = true;
            SingleFragmentActivity.DEBUG_LIFECYCLE = true;
            BaseFragment.DEBUG_LIFECYCLE = true;
            WallpaperSettings.enabled = true;
            AlarmConfig.enabled = true;
            CoreConfig.enabled = true;
            // Debug builds relax the strict AppLog checks and disable AppStatusTracker through
            // configureDebugFlags.
            if (DebugFlags.isDebug) {
                configureDebugFlags();
            }
            if (DebugFlags.isBeta) {
                TraceConfig.enabled = true;
            }
            String androidId = Settings.Secure.getString(yoWindowApplication.getContentResolver(), "android_id");
            int sdkInt = Build.VERSION.SDK_INT;
            // On API 29 and later, logging is forced on for every device; below that, it depends
            // on devMode together with the device's android id.
            AppLog.forceLogging = sdkInt >= 29 || DebugFlags.devMode && "866d1704505fc53e".equals(androidId);
            LocationRefresher.autoRefresh = true;
            LocationBinder.enabled = true;
            GeoLocationMonitor.enabled = true;
            WidgetController.debugEnabled = DebugFlags.isBeta;
            ViewDebug.setEnabled(DebugFlags.isDebug || DebugFlags.devMode);
            if (DebugFlags.isBeta) {
                configureMaxLogging();
            }
            // Gives the AppLog dispatcher a subscriber that discards every event.
            AppLog.getDispatcher().subscribe(noOpTaskListener);
            LoadShowcaseTask.ourShowcaseIntroductionVersionCode = 644;
            // The platform SDK and error platform are set before AppContext.init and before any
            // later Analytics.logEvent or ErrorReporter.report call relies on them.
            Analytics.setPlatformSdk(this.platformSdk = services.getSdk());
            ErrorReporter.setPlatform(platform = services.getPlatform());
            AppContext.init(yoWindowApplication);
            // These objects are created here so that activities and configuration changes arriving
            // before loadApp have somewhere to go.
            configDispatcher = new ConfigDispatcher();
            Localization.asyncAccess = new PreloadTask();
            themeManager = themeStore.create();
            AppLog.log("Host.onCreate(), manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL + ", Android: " + sdkInt
                    + ", total memory: " + Runtime.getRuntime().maxMemory() / 1048576L + "MB, memory consumed: "
                    + Runtime.getRuntime().totalMemory() / 1048576L + "MB, flavor: unlimitedBeta");
            actionDispatcher = new ActionDispatcher();
            // Built over the platform status store but not started until loadApp, which also reads
            // its values.
            appStatus = new AppStatusTracker(services.getStatusStore());
            activityTracker = new ActivityTracker();
            // Activity lifecycle callbacks feed activityTracker from this point on, before any
            // load.
            yoWindowApplication.registerActivityLifecycleCallbacks(activityTracker);
            alarmSetup = new AlarmSetup();
            alarmSetup.start();
            // The state is read before registering the receiver, so the first broadcast is
            // compared against the real screen state.
            screenOn = FileUtils.isScreenOn(yoWindowApplication.getApplicationContext());
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.SCREEN_ON");
            intentFilter.addAction("android.intent.action.SCREEN_OFF");
            yoWindowApplication.getApplicationContext().registerReceiver(screenReceiver, intentFilter);
            // Each alarm entry point calls requestLoad with its callback. An alarm that arrives
            // before the host has loaded starts the load and runs the callback when it finishes;
            // if loading is already done, the callback runs at once.
            AlarmListener alarmListener = new AlarmListener() {
                @Override
                public void onAlarm(Runnable callback) {
                    AppHost.this.requestLoad(callback);
                }
            };
            AlarmService.debug = DebugFlags.isDebug;
            AlarmService.listener = alarmListener;
            AlarmInitReceiver.listener = alarmListener;
            AlarmStateManager.listener = alarmListener;
            AlarmStateManager.debug = DebugFlags.isDebug;
            // Alarm analytics become an Analytics event named by the category, carrying action and
            // label as parameters.
            AlarmStateManager.logger = (category, action, label) -> {
                Map params = new HashMap<>();
                params.put("action", action);
                params.put("label", label);
                Analytics.logEvent(category, params);
            };
            // Registers the activity used by the alarm code and the provider authority it queries.
            AlarmRegistry.register(MainActivity.class);
            AlarmProviders.setAuthority("yo.app.deskclock.provider");
            if (traceEnabled) {
                Debug.stopMethodTracing();
            }
            // A missing resource is stored in AppContext.resourceError. Later, refreshWork returns
            // early and the ongoing notification stays off while it is set.
            String missingResource = checkResources();
            if (missingResource != null) {
                AppContext.resourceError = missingResource;
                AppLog.warn("Host", "init: failedToLoadResources!");
            }
            // Channels must exist before any notification is posted, including by the service that
            // updateForegroundService starts.
            NotificationChannels.createChannels(yoWindowApplication);
            if (DebugFlags.isBeta) {
                NotificationManager notificationManager = (NotificationManager) yoWindowApplication.getSystemService("notification");
                // NotificationManager.getActiveNotifications exists only from API 23, hence the
                // version check before listing ids in beta builds.
                if (sdkInt >= 23) {
                    StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
                    if (activeNotifications != null) {
                        AppLog.format("Host", "init: active notifications count %d", activeNotifications.length);
                        for (int index = 0; index < activeNotifications.length; index++) {
                            AppLog.format("Host", "init: active notification: id=%d", activeNotifications[index].getId());
                        }
                    }
                }
            }
            // Logs the elapsed construction time measured from startTimeMillis.
            AppLog.log("Host.init(), ms=" + (System.currentTimeMillis() - startTimeMillis));
        }
    }

    // Throws if start has not run; callers that may run earlier can check isCreated first.
    public static AppHost getInstance() {
        AppHost host = instance;
        if (host == null) {
            throw new IllegalStateException("ourInstance is null");
        }
        return host;
    }

    private void configureMaxLogging() {
        DebugConfig.enabled = true;
    }

    // Applied only when DebugFlags.isDebug is true.
    private void configureDebugFlags() {
        AppLog.strictMode = false;
        AppLog.strictThreadChecks = false;
        AppLog.strictTaskChecks = false;
        AppStatusTracker.enabled = false;
        AppLog.verboseLogging = true;
    }

    // Resets the default storage and invalidates the written options; it is called only on the
    // first launch.
    private void resetOptionsCache() {
        Storage.reset(Storage.getDefault());
        Options.getWrite().invalidate();
    }

    // The constructor stores itself in instance, so the created object is reached later through
    // getInstance.
    public static void start(YoWindowApplication myApplication) {
        new AppHost(myApplication);
    }

    public static boolean isCreated() {
        return instance != null;
    }

    private void onAppStatusChange(Object obj) {
        updateLocationSettings();
    }

    // Returns null as its Kotlin Unit result. It does nothing while a resource error is set.
    // Otherwise it re-evaluates the ongoing notification and runs background work, so it needs
    // backgroundWork, which loadApp creates.
    private Unit refreshWork() {
        if (AppContext.resourceError != null) {
            return null;
        }
        updateForegroundService();
        backgroundWork.run();
        return null;
    }

    // Installed as the load task's finish callback by requestLoad, so loadApp runs when the single
    // load task finishes.
    private void onLoadFinished(TaskEvent event) {
        loadApp();
    }

    // The action is always posted to the core dispatcher, never run inline. It is posted at once
    // if workWatcher has no pending work, or otherwise a single time on its next finish signal.
    private Unit waitForWorkFinish(Function0<Unit> action) {
        AppLog.log("myWorkWatcher.isFinished()=" + workWatcher.isFinished());
        if (workWatcher.isFinished()) {
            AppContext.getCore().dispatcher.post(action);
            return null;
        }
        workWatcher.onFinishSignal.addOnce(event -> {
            AppLog.log("myWorkWatcher.onFinishSignal()");
            AppContext.getCore().dispatcher.post(action);
        });
        return null;
    }

    // Requires the main thread and a model set through setModel. It can run only once, because
    // BitmapManager initialisation throws on a second call. Several steps depend on earlier ones:
    // workWatcher before the listeners that feed it, the HTTP client before AndroidNetworking,
    // appStatus started before its values are read, and the LocationBinder installed before the
    // home location is selected. ReadyTask is posted last.
    private void loadApp() {
        AppLog.log("Host.onLoad()");
        Platform.getThreadController().checkThread();
        if (model == null) {
            throw new IllegalStateException("myModel is null");
        }
        if (traceLoad) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 83886080);
        }
        // TimeUtil gets the saved locale before any time formatting done during load.
        TimeUtil.setLocaleId(Prefs.getLocaleId());
        int versionCode = FileUtils.getVersionCode(application);
        int lastVersionCode = Prefs.getInt("last_version_code", -1);
        // A known version that differs from the stored one is stored; the change is reported only
        // when a version was stored before (a fresh install has none).
        if (versionCode != -1 && versionCode != lastVersionCode) {
            Prefs.setInt("last_version_code", versionCode);
            if (lastVersionCode != -1) {
                AppStatusTracker.onVersionChanged();
            }
        }
        (workWatcher = new WorkWatcher()).setWatcher(true);
        // The location server reads the client id from prefs through a supplier, each time it
        // needs it.
        LocationServer.init(application.getApplicationContext(), () -> Prefs.getString("client_id"));
        // The same client is stored for shared code and handed to AndroidNetworking, so both use
        // one configuration.
        HttpClientHolder.client = buildHttpClient();
        com.androidnetworking.AndroidNetworking.initialize(application.getApplicationContext(), HttpClientHolder.client);
        if (DebugFlags.isDebug) {
            FirebaseHelper.init(application);
        }
        if (DebugFlags.isDebug && AppBuild.store != LocationBootstrap.Store.HUAWEI) {
            // The Firebase token is only logged. A failure is logged as an error except on dev
            // builds, and it does not affect loading.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    if (!FileUtils.isDevBuild()) {
                        AppLog.error("Firebase.getInstanceId failed", task.getException());
                    }
                    return;
                }
                AppLog.log("Firebase token: " + (String) task.getResult());
            });
        }
        try {
            // A failure while reading the license state is reported, and loading carries on.
            Analytics.setUserProperty("subscription_powered", BooleanUtils.toStringValue(model.getSettings().isLicensed()));
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        FacebookSdk.sdkInitialize(application);
        AppEventsLogger.activateApp(application);
        analyticsLogger = AppEventsLogger.newLogger(application);
        // Guards against a second loadApp call, which would otherwise initialise BitmapManager
        // again.
        if (BitmapManager.getInstance() != null) {
            throw new IllegalStateException("BitmapManager already initialized");
        }
        BitmapManager.init(application);
        BitmapConfig.enabled = true;
        // Started before updateLocationSettings, which reads remote values from it; the
        // subscription then reapplies them on every change.
        appStatus.start();
        appStatus.listeners.subscribe(appStatusListener);
        updateLocationSettings();
        // The cache manager exists only in the free edition, so getCacheManager and
        // getBillingController return null otherwise.
        if (LocationBootstrap.isFreeEdition()) {
            (cacheManager = new CacheManager()).start();
        }
        (startupTasks = new StartupTasks()).run();
        model.getSettings().registerListener();
        PageRegistry.getInstance().events.add(myLoadCompletionListener);
        mediaWatcher = new MediaWatcher();
        (statsTracker = new StatsTracker()).start();
        // Options listeners are subscribed here, so option changes before load do not reach the
        // foreground-service or locale logic.
        Options.getRead().onChange.subscribe(optionsChangeListener);
        Options.getRead().onSaveTaskLaunch.subscribe(mySaveTaskListener);
        YoRepository.INSTANCE.getLocationRepository().onStartSignal.add(myStartSignalListener);
        LocationManager weatherLocationModel = model.getLocationModel();
        // The locale id is stored so that optionsChangeListener rebuilds the monitor only when the
        // locale later changes.
        String currentLocaleId = localeId = LocaleHelper.getLocaleId();
        GeoLocationMonitor locationMonitor = services.createLocationMonitor(application, currentLocaleId);
        LocationBinder binder = new LocationBinder(weatherLocationModel);
        binder.setLocationMonitor(locationMonitor);
        weatherLocationModel.setGeoLocations(binder);
        // Prefs returns -1 when no launch has been recorded, which marks the first launch.
        int launchCount = AppLog.launchCount = Prefs.getLaunchCount();
        boolean firstLaunch = launchCount == -1;
        model.initYoServers();
        // #home falls back to the location the server gives for this address until one is chosen
        if (weatherLocationModel.getIpLocationInfo() == null) {
            weatherLocationModel.detectIpLocation();
        }
        // On the first launch, a known version code is recorded as the install version, options
        // storage is reset, and the first-launch event is logged.
        if (firstLaunch) {
            if (versionCode != -1) {
                Prefs.setInstallVersionCode(versionCode);
                LoadShowcaseTask.ourInstallVersionCode = versionCode;
            }
            resetOptionsCache();
            Analytics.logEvent("host_first_launch", null);
        }
        // Reported as displayed only when the notification setting is on, allowed, and system
        // notifications are enabled for the app.
        boolean notificationDisplayed = NotificationSettings.isEnabled() && NotificationSettings.isAllowed()
                && NotificationManagerCompat.from(AppContext.getCore().getAppContext()).areNotificationsEnabled();
        Map<String, String> params = new HashMap<>();
        params.put("displayed", BooleanUtils.toStringValue(notificationDisplayed));
        Analytics.logEvent("temperature_notification", params);
        // The home location is selected only after the binder and the IP lookup have been set up
        // above.
        weatherLocationModel.setSelectedLocation("#home", true);
        // Created only here, so refreshWork must not run before loading has finished.
        backgroundWork = new BackgroundWork();
        weatherLocationModel.startUpdateTimer();
        actionDispatcher.start();
        if (DebugFlags.isDebug) {
            createCache();
        }
        sync = new SyncTask();
        getWidgetController().refresh();
        WidgetSync.start(application);
        AppInfo.getInstance().storeUrl = LocationBootstrap.getStoreDetailUrl();
        notificationController = new NotificationController(application);
        // With useWorkManager, rain checks are enqueued as a WorkManager job and the
        // temperature-change unique work is cancelled. Without it, the notification, rain and
        // temperature-leap notifiers run in-process.
        if (!DebugFlags.useWorkManager) {
            notificationController.start();
        }
        alarmManager = new AlarmController();
        rainNotifier = new RainNotifier(application);
        if (DebugFlags.useWorkManager) {
            WeatherUpdateWorker.enqueue(application);
        } else {
            rainNotifier.start();
        }
        temperatureLeapNotifier = new TemperatureLeapNotifier(application);
        if (DebugFlags.useWorkManager) {
            androidx.work.WorkManager.getInstance(application).cancelUniqueWork("temperature_change_check");
        } else {
            temperatureLeapNotifier.start();
        }
        // Posted after all other setup, so ReadyTask runs on a later dispatcher turn with
        // everything above in place.
        AppContext.getCore().dispatcher.post(new ReadyTask(this));
        if (traceLoad) {
            Debug.stopMethodTracing();
        }
    }

    // Reads three remote values from appStatus. The radius float is truncated to whole metres, so
    // 2500.7 becomes 2500. It needs the model and is called from loadApp and from every status
    // change.
    private void updateLocationSettings() {
        model.getLocationModel().setGeoRadius((long) appStatus.getFloat("transient_weather_radius_meters"));
        ServerSettings.setServer(appStatus.getServer());
        PageRegistry.firstHomeWeatherDefault = appStatus.getBoolean("first_home_weather_provider_is_default");
    }

    // Builds the shared OkHttp client. Body logging is on only in debug builds, and every timeout
    // and the ping interval come from DownloadConfig in milliseconds.
    private OkHttpClient buildHttpClient() {
        // On API 21 and lower, a missing INTERNET permission is only logged and reported; the
        // client is still built.
        if (Build.VERSION.SDK_INT <= 21) {
            boolean hasInternetPermission = ContextCompat.checkSelfPermission(application, "android.permission.INTERNET") == PackageManager.PERMISSION_GRANTED;
            AppLog.format("Host", "buildOkHttpClient: hasInternetPermission=%b", hasInternetPermission);
            if (!hasInternetPermission) {
                ErrorReporter.report(new IllegalStateException("Internet permission missing"));
            }
        }
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(message -> AppLog.warn("OkHttp", message));
        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.NONE;
        if (DebugFlags.isDebug) {
            level = HttpLoggingInterceptor.Level.BODY;
        }
        loggingInterceptor.setLevel(level);
        builder.addInterceptor(loggingInterceptor);
        long connectTimeout = DownloadConfig.connectTimeout;
        TimeUnit unit = TimeUnit.MILLISECONDS;
        builder.connectTimeout(connectTimeout, unit).readTimeout(DownloadConfig.readTimeout, unit).writeTimeout(DownloadConfig.writeTimeout, unit).pingInterval(DownloadConfig.pingInterval, unit);
        return builder.build();
    }

    // Checks that float NaN handling works on this device.
    private Exception runSelfTest() {
        if (!Float.isNaN(Float.NaN)) {
            return new RuntimeException("NaN test failed");
        }
        return null;
    }

    // Returns the name of the first resource that cannot be loaded, or null if all are present.
    private String checkResources() {
        String resource = "settings";
        try {
            if (ContextCompat.getDrawable(application, yo.app.R.drawable.ic_settings_grey600_24dp) == null) {
                return "settings";
            }
            resource = "ic_yowindow";
            if (ContextCompat.getDrawable(application, yo.app.R.drawable.ic_yowindow) == null) {
                return "ic_yowindow";
            }
            resource = "weatherIcon";
            if (ContextCompat.getDrawable(application, yo.app.R.drawable.weather_icons_color_large_01) == null) {
                return "weatherIcon";
            }
            resource = "temperatureIcon";
            if (ContextCompat.getDrawable(application, yo.app.R.drawable.t0) == null) {
                return "temperatureIcon";
            }
        } catch (Exception e) {
            return resource;
        }
        if (getContext().getResources().getIdentifier("xhdpi_ui_bin", "raw", getContext().getPackageName()) == 0) {
            return "uiAtlas";
        }
        return null;
    }

    // Starts or stops the ongoing notification service to match the notification settings.
    private void updateForegroundService() {
        boolean useWorkManager = DebugFlags.useWorkManager;
        boolean active = !useWorkManager && NotificationSettings.isEnabled() && AppContext.resourceError == null;
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < 21) {
            active = active && NotificationSettings.isAllowed();
        }
        if (ongoingNotificationActive == active) {
            return;
        }
        ongoingNotificationActive = active;
        Context context = application;
        Intent intent = new Intent(context, OngoingNotificationService.class);
        if (active) {
            // From API 26, a service started while the app may be in the background has to be
            // started with startForegroundService.
            if (sdkInt >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } else {
            context.stopService(intent);
        }
        loadEvent.fireWith(null);
    }

    private void createCache() {
        initPageCache();
    }

    private void initPageCache() {
        pageCache = new PageCache();
    }

    public AppStatusTracker getAppStatus() {
        return appStatus;
    }

    public TemperatureLeapNotifier getTemperatureLeapNotifier() {
        return temperatureLeapNotifier;
    }

    public long getLastBackgroundTime() {
        return lastBackgroundTime;
    }

    // Created on first use, so callers get a manager even before loadApp, which also calls this.
    public WidgetManager getWidgetController() {
        if (widgetController == null) {
            widgetController = new WidgetManager(application);
        }
        return widgetController;
    }

    public SyncTask getSync() {
        return sync;
    }

    // The model may be set only once; a second call throws rather than replacing it.
    public void setModel(LocationBootstrap locationBootstrap) {
        if (model != null) {
            throw new IllegalStateException("myModel is already assigned");
        }
        model = locationBootstrap;
    }

    // False until requestLoad has created the task and that task has finished.
    public boolean isLoadFinished() {
        Task task = loadTask;
        return task != null && task.isFinished();
    }

    public boolean isOngoingNotificationActive() {
        return ongoingNotificationActive;
    }

    public boolean isForeground() {
        return foregroundCount != 0;
    }

    public boolean isPaused() {
        return activityPaused;
    }

    // Every change is dispatched to configDispatcher, but orientation listeners hear only actual
    // orientation changes.
    public void onConfigurationChanged(Configuration configuration) {
        configDispatcher.dispatch(configuration);
        int newOrientation = configuration.orientation;
        if (newOrientation != orientation) {
            orientation = newOrientation;
            for (OrientationListener orientationListener : orientationListeners) {
                // Any orientation other than portrait, including undefined, is passed to the
                // listeners as false.
                boolean portrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
                orientationListener.onOrientationChanged(portrait);
            }
        }
    }

    public void removeOrientationListener(OrientationListener orientationListener) {
        orientationListeners.remove(orientationListener);
    }

    public HostLoadTask requestLoad() {
        return requestLoad(null);
    }

    // At most one load task exists. It is created and started on the first call, with loadApp as
    // its finish callback. A callback runs at once when the task is already finished; otherwise it
    // runs once when the task finishes. It must be called on the main thread.
    public HostLoadTask requestLoad(Runnable callback) {
        AppLog.log("Host.requestLoad()");
        Platform.getThreadController().checkThread();
        if (loadTask == null) {
            HostLoadTask task = new HostLoadTask();
            loadTask = task;
            task.onFinishCallback = event -> onLoadFinished(event);
            task.start();
        }
        if (loadTask.isFinished()) {
            if (callback != null) {
                callback.run();
            }
            return loadTask;
        }
        if (callback != null) {
            loadTask.onFinishSignal.addOnce(event -> callback.run());
        }
        // Starts a task that exists but was not started yet; a task that is already running is
        // left alone.
        if (!loadTask.isStarted()) {
            loadTask.start();
        }
        return loadTask;
    }

    public void addOrientationListener(OrientationListener orientationListener) {
        orientationListeners.add(orientationListener);
    }

    // The action is wrapped with this host in a DeferredRunnable and posted to the core dispatcher
    // rather than run directly.
    public void runWhenReady(Function0<Unit> action) {
        AppContext.getCore().dispatcher.post(new DeferredRunnable(this, action));
    }

    // Pairs with pushForeground. With two activities counted, the first pop leaves 1 and fires
    // nothing; the second reaches 0 and fires foregroundEvent.
    public void popForeground(boolean toBackground) {
        if (toBackground) {
            lastBackgroundTime = TimeUtil.now();
        }
        if (--foregroundCount == 0) {
            foregroundEvent.fireWith(null);
        }
    }

    public void pushForeground() {
        // Only the transition from 0 to 1 fires the event, so nested pushes are silent.
        if (++foregroundCount == 1) {
            foregroundEvent.fireWith(null);
        }
    }

    public ActivityTracker getActivityTracker() {
        return activityTracker;
    }

    // Clears the paused flag; calling it when not paused has no effect.
    public void resume() {
        if (!activityPaused) {
            return;
        }
        activityPaused = false;
    }

    public AlarmController getAlarmManager() {
        return alarmManager;
    }

    // Sets the paused flag; repeated calls have no further effect.
    public void pause() {
        if (activityPaused) {
            return;
        }
        activityPaused = true;
    }

    public AlarmSetup getAlarmSetup() {
        return alarmSetup;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public Context getContext() {
        return application;
    }

    public BackgroundWork getBackgroundWork() {
        return backgroundWork;
    }

    public ActionDispatcher getPrefsManager() {
        return actionDispatcher;
    }

    public ConfigDispatcher getConfigDispatcher() {
        return configDispatcher;
    }

    public LocationBootstrap getModel() {
        return model;
    }

    public RainNotifier getRainNotifier() {
        return rainNotifier;
    }

    public Unit runRefreshWork() {
        refreshWork();
        return null;
    }

    public Unit runAfterWorkFinished(Function0<Unit> action) {
        waitForWorkFinish(action);
        return null;
    }

    public AlarmEvents getAlarmEvents() {
        return alarmEvents;
    }

    // Returns the same object as getCacheManager.
    public CacheManager getBillingController() {
        return cacheManager;
    }

    // Returns the same object as getAppStatus.
    public AppStatusTracker getRemoteConfig() {
        return appStatus;
    }

    // True only when the current live wallpaper belongs to this package; a static wallpaper yields
    // null info and so false.
    public boolean isWallpaperServiceRunning() {
        android.app.WallpaperInfo info = android.app.WallpaperManager.getInstance(application).getWallpaperInfo();
        return info != null && application.getPackageName().equals(info.getPackageName());
    }

    // The runnable is posted to the main thread and returned as the label of the caller's future.
    public Object runOnMainThread(java.lang.Runnable runnable) {
        AppContext.getCore().dispatcher.post(runnable);
        return runnable;
    }

    // Called only when the orientation actually changes, with true for portrait and false for any
    // other orientation.
    public interface OrientationListener {
        void onOrientationChanged(boolean portrait);
    }
}
