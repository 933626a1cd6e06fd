/*
 * Builds and shows the main screen's overflow popup menu and a secondary surprises dialog, then
 * sends each tap to a screen action, a purchase or trial flow, an external link or an analytics
 * event. buildMenuItems fills menuItems from license state, remote status flags, debug flags,
 * orientation and device capabilities. open() shows that list in a PopupWindow, and its item
 * listener looks up the tapped row by position in the same list and branches on the row's numeric
 * id. Work that touches the rendered stage or game is posted to glThread, while popup and dialog
 * work stays on the main thread. initialize() sets up glThread and the debug dialog factory and
 * subscribes to weather changes from that thread; dispose() removes the subscriptions and clears
 * mainScreen, so the controller cannot be used again.
 */
package yo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import core.app.AnalyticsEvents;
import kit.android.AppContext;
import lib.core.AppLog;
import lib.android.DeviceInfo;
import core.android.platform.utils.FileUtils;
import kit.android.platform.util.AndroidUtils;
import rs.lib.mp.thread.ThreadController;
import core.android.view.PopupUtils;

import kotlin.Unit;

import mp.core.AppController;
import mp.core.game.GameController;
import mp.core.stage.game.football.FootballGame;

import rs.lib.mp.Analytics;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.DebugFlags;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.time.TimeUtil;
import rs.lib.util.MiscUtils;

import yo.app.R;
import yo.app.view.ads.InterstitialOwner;
import yo.app.view.ads.RewardedVideoOwner;
import yo.host.AppHost;
import yo.host.purchase.PurchaseLauncher;
import yo.host.purchase.UnlockFeatureDialog;
import yo.host.startup.AppBuild;
import yo.host.startup.LocationBootstrap;
import yo.host.startup.PremiumState;
import yo.host.startup.prefs.LocaleHelper;
import yo.host.startup.prefs.Prefs;
import yo.host.startup.prefs.RatePrefs;
import yo.host.status.AppStatusTracker;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.mp.model.location.GeoLocationInfo;
import yo.lib.mp.model.location.LocationIdUtil;
import yo.lib.mp.model.location.RadarRegions;

/**
 * Also acts as the click listener for the three header buttons (refresh, alarm, surprise) in the
 * popup's content view.
 */
@SuppressLint("RtlHardcoded")
public class OverflowMenuController implements View.OnClickListener {
    /**
     * Owning fragment; nearly every action and lookup goes through it. dispose() sets it to null.
     */
    private MainFragment mainScreen;
    /**
     * Non-null only while the overflow popup is showing. open() uses it as the already-open guard,
     * and dismissPopup() resets it.
     */
    private PopupWindow popupWindow;
    private DebugDialogFactory debugDialogFactory;
    /**
     * Created on the first Debug tap and reused after that.
     */
    private Dialog debugDialog;
    /**
     * surpriseDialog, surpriseView and surpriseAdapter are created together on the first
     * openSurpriseMenu() call and then reused. The adapter wraps surpriseItems, so refilling that
     * list and notifying the adapter updates the dialog.
     */
    private Dialog surpriseDialog;
    private View surpriseView;
    private MenuItemAdapter surpriseAdapter;
    /**
     * Assigned in initialize() and set to null in dispose(). Tasks that touch the landscape, game
     * or video capture are posted to it.
     */
    private ThreadController glThread;
    /**
     * Refilled by buildMenuItems(). A row's adapter position equals its index here, which
     * onItemClick relies on.
     */
    private ArrayList<MenuItem> menuItems = new ArrayList<>();
    private ArrayList<MenuItem> surpriseItems = new ArrayList<>();
    private AdapterView.OnItemClickListener overflowItemListener = new AdapterView.OnItemClickListener() {
        // Runs as the unlock dialog's trial-start callback. It stores the time captured when the
        // row was tapped as the trial start, then opens the radar.
        private void snoozeRadarAlert(long now) {
            Prefs.setRadarTrialStartTime(now);
            mainScreen.openRadar();
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            AppStatusTracker appStatus = AppHost.getInstance().getAppStatus();
            // The position indexes menuItems directly, because open() built the adapter from this
            // same list.
            MenuItem item = menuItems.get(position);
            AppLog.log("OverflowMenuController.onItemClick() " + item);
            // separator
            if (item.background == 1) {
                // The early return also skips dismissPopup() at the end, so tapping a separator
                // leaves the popup open.
                return;
            }
            PremiumState premiumState = AppHost.getInstance().getModel().getPremiumState();
            int itemId = item.id;
            MainAppController controller = mainScreen.getAppController();
            // Radar or map row. Licensed or in-trial users go straight to the radar; everyone else
            // gets an unlock dialog that shows trial days and may offer ads.
            if (itemId == 12) {
                boolean isLicensed = premiumState.isLicensed() || premiumState.isInTrial();
                if (isLicensed) {
                    mainScreen.openRadar();
                } else {
                    long now = TimeUtil.now();
                    long startTime = Prefs.getRadarTrialStartTime();
                    // In debug builds the stored day count is reset to 0 on every tap.
                    if (DebugFlags.isDebug) {
                        Prefs.setRadarTrialDaysLeft(0);
                    }
                    int daysLeft = Prefs.getRadarTrialDaysLeft();
                    // A day is taken off only when days remain, a trial start has been recorded
                    // and the start falls on a different day from now. For example, 3 days left
                    // with a start recorded yesterday saves 2.
                    if (daysLeft != 0 && TimeUtil.daysBetween(startTime, now) != 0 && startTime != 0) {
                        daysLeft -= 1;
                        Prefs.setRadarTrialDaysLeft(daysLeft);
                    }
                    UnlockFeatureDialog data = new UnlockFeatureDialog(mainScreen.getActivity(), Localization.get("Radar") + "/" + Localization.get("Map"), Localization.get("See where rain and clouds are moving."), 3);
                    data.setImage(R.drawable.radar_preview);
                    data.setImageUrl("http://weatherapp.example/img/forever/radar_preview", "ru");
                    data.showPurchaseButton = false;
                    data.setDaysLeft(daysLeft);
                    // A negative count is not treated as fatal; it is sent to the error reporter
                    // with the value attached as a key.
                    if (daysLeft < 0) {
                        ErrorReporter.setKey("daysLeft", daysLeft);
                        ErrorReporter.recordException(new Exception("daysLeft < 0"));
                    }
                    boolean debug = DebugFlags.isDebug;
                    if (debug) {
                        startTime = 0;
                    }
                    // Ad owners are attached only when none of these hold: days remain outside
                    // debug, no trial start is recorded, or no more than 1_800_000 has passed
                    // since the start. For example, with 0 days left, a recorded start and
                    // 2_000_000 elapsed, the dialog gets the rewarded-video and interstitial
                    // owners.
                    if (!(daysLeft > 0 && !debug || startTime == 0 || now - startTime <= 1_800_000)) {
                        data.setAdOwners(controller.getRewardedVideoOwner(), controller.getInterstitialOwner());
                    }
                    data.setOnTrialStart(() -> snoozeRadarAlert(now));
                    data.show();
                }
            }
            // The following if and else-if groups test distinct ids, so at most one action runs
            // per tap.
            if (itemId == 14) {
                controller.getStoreShotsController().start();
            }
            if (itemId == 15) {
                // Video capture is started on glThread rather than on the main thread that
                // delivers the click.
                glThread.execute(() -> controller.getVideoCaptureController().start());
            } else if (itemId == 21) {
                mainScreen.openLocationSearch();
            } else if (itemId == 17) {
                // Analytics events here all use the same event constant and differ only in the
                // "name" property.
                HashMap<String, String> props = new HashMap<>();
                props.put("name", "menu_open_landscape");
                Analytics.logEvent(AnalyticsEvents.EVENT, props);
                mainScreen.getLandscapeController().open(null, null);
            } else if (itemId == 20) {
                mainScreen.openWeatherSettings();
            } else if (itemId == OPEN_CHAT_ITEM_ID) {
                openChat();
            }
            if (itemId == 1) {
                mainScreen.openOptionsActivity();
            }
            if (itemId == 2) {
                share();
            } else if (itemId == 4) {
                updateWeather();
            } else if (itemId == 5) {
                HashMap<String, String> props = new HashMap<>();
                props.put("name", "menu_open_wallpaper");
                Analytics.logEvent(AnalyticsEvents.EVENT, props);
                mainScreen.openLiveWallpaper();
            } else if (itemId == 10) {
                HashMap<String, String> props = new HashMap<>();
                props.put("name", "menu_rate");
                Analytics.logEvent(AnalyticsEvents.EVENT, props);
                Prefs.markRateClicked();
                // When the five_star_trick status flag is off, the review or store page opens
                // directly and the method returns before dismissPopup(); otherwise the rate
                // controller's own flow opens.
                if (!appStatus.getBoolean("five_star_trick")) {
                    mainScreen.openReviewOrStore();
                    return;
                }
                mainScreen.getRateController().open();
            } else if (itemId == 11) {
                mainScreen.openReport();
            } else if (itemId == 18) {
                // The link comes from remote status, except on one store build where a fixed
                // gallery URL replaces it. If the link is null, nothing opens, but the popup still
                // closes.
                String url = appStatus.getString("fb_reader_menu_item_url");
                if (AppBuild.store == LocationBootstrap.Store.HUAWEI) {
                    url = "https://appgallery.huawei.com/#/app/APP_ID?subsource=APP_ID";
                }
                if (url != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    getHostActivity().startActivity(intent);
                    HashMap<String, String> props = new HashMap<>();
                    props.put("name", "fb_reader_menu_item_tap");
                    Analytics.logEvent(AnalyticsEvents.EVENT, props);
                }
            } else if (itemId == 19) {
                PurchaseLauncher.open(mainScreen.getActivity(), false);
            } else if (itemId == 16) {
                String uriString = appStatus.getString("overflow_notification_url");
                // If no app can handle the notification link, a localized error toast appears
                // instead of a crash.
                if (uriString != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(uriString));
                    try {
                        getHostActivity().startActivity(intent);
                    } catch (ActivityNotFoundException exception) {
                        Toast.makeText(getHostActivity(), Localization.get("Error"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            if (itemId == TEST_LAUNCHER_ITEM_ID) {
                mainScreen.getWeatherNotifier().runTest();
            }
            // The debug dialog is built once through the factory made in initialize(), so this
            // branch needs initialize() to have run.
            if (itemId == DEBUG_ITEM_ID) {
                if (debugDialog == null) {
                    debugDialog = debugDialogFactory.createDialog();
                }
                debugDialog.show();
            }
            // Every handled row, including ids that match no branch, closes the popup.
            dismissPopup();
        }
    };

    /**
     * Finds the width of the widest adapter row. One view is recycled through getView as
     * convertView, and measure(0, 0) passes unspecified specs so each row reports its natural
     * width. For example, rows of 120, 180 and 150 pixels return 180.
     */
    public static int measureMaxWidth(Context context, Adapter adapter) {
        FrameLayout tempFrame = new FrameLayout(context);
        View itemView = null;
        int maxWidth = 0;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            itemView = adapter.getView(i, itemView, tempFrame);
            itemView.measure(0, 0);
            int w = itemView.getMeasuredWidth();
            if (w > maxWidth) {
                maxWidth = w;
            }
        }
        return maxWidth;
    }

    /**
     * These ids are matched in onItemClick; the Test and Debug rows are only added in debug or
     * test mode.
     */
    private static final int DEBUG_ITEM_ID = 102;
    private static final int TEST_LAUNCHER_ITEM_ID = 101;
    private static final int OPEN_CHAT_ITEM_ID = 22;

    /**
     * Registers for configuration changes on the host activity; dispose() removes the listener
     * again.
     */
    public OverflowMenuController(MainFragment mainScreen) {
        this.mainScreen = mainScreen;
        mainScreen.getMainActivity().configurationSignal.add(orientationListener);
    }

    /**
     * Set only once attachWeatherListener() has subscribed, so dispose() unsubscribes only when a
     * subscription exists.
     */
    private boolean weatherListening = false;
    private EventListener weatherListener = (EventListener<Event>) event -> onWeatherChanged(event);
    /**
     * Starts undefined, so the first configuration event with a defined orientation is stored as a
     * change and closes a showing popup.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Closing the popup on rotation forces the next open() to rebuild the items; the Locations row
     * depends on landscape orientation.
     */
    private EventListener orientationListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            ConfigurationChangeEvent configurationEvent = (ConfigurationChangeEvent) event;
            int newOrientation = configurationEvent.configuration.orientation;
            if (orientation != newOrientation) {
                orientation = newOrientation;
                if (popupWindow != null) {
                    dismissPopup();
                }
            }
        }
    };
    /**
     * Decides whether the Amelie row appears. It is read each time the surprise list is rebuilt.
     */
    private boolean amelieEnabled = false;

    /**
     * Only stores the flag; the change shows on the next openSurpriseMenu() call.
     */
    private Unit setAmelieEnabled(boolean enable) {
        amelieEnabled = enable;
        return null;
    }

    private void share() {
        HashMap<String, String> props = new HashMap<>();
        props.put("name", "menu_share");
        Analytics.logEvent(AnalyticsEvents.EVENT, props);
        // The shared text is the homepage URL, offered through a system chooser titled with the
        // localized "Share".
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, LocationBootstrap.getHomepageUrl());
        getHostActivity().startActivity(Intent.createChooser(intent, Localization.get("Share")));
    }

    private void updateWeather() {
        AppLog.log("OverflowMenuController.onUpdateWeather()");
        HashMap<String, String> props = new HashMap<>();
        props.put("name", "menu_update_weather");
        Analytics.logEvent(AnalyticsEvents.EVENT, props);
        // Weather updating is delegated to the app controller; this method only logs and records
        // the analytics event.
        mainScreen.getAppController().updateWeather();
    }

    private void openChat() {
        String url = getChatUrl();
        // Locations without a mapped chat get a recorded exception and nothing opens.
        if (url == null) {
            ErrorReporter.recordException(new IllegalStateException("chat url is null"));
            return;
        }
        FileUtils.openUrl(url);
    }

    private void openSurpriseMenu() {
        AppLog.log("OverflowMenuController.openSurpriseMenu()");
        AppStatusTracker appStatus = AppHost.getInstance().getAppStatus();
        // The list is rebuilt on every call so that license state, the Amelie flag and status
        // flags are read fresh.
        surpriseItems.clear();
        MenuItem item;
        // Ids 1, 2, 3, 11 and 12 belong only to the surprise list and are matched by its own
        // listener, not by the overflow listener.
        item = new MenuItem(1, -1, Localization.get("Football"));
        item.emoji = "\u26bd";
        surpriseItems.add(item);

        item = new MenuItem(2, -1, Localization.get("Fiesta"));
        item.emoji = "\uD83C\uDF88";
        surpriseItems.add(item);

        if (amelieEnabled) {
            item = new MenuItem(3, -1, Localization.get("Amelie"));
            item.emoji = "\u2601"; // cloud
            surpriseItems.add(item);
        }
        PremiumState premiumState = AppHost.getInstance().getModel().getPremiumState();
        boolean isUnlicensed = premiumState.isUnlicensed();
        boolean isPremiumOrTrial = premiumState.isInTrial() || !isUnlicensed;
        // The ad rows are shown only to unlicensed users who are not in a trial, and only outside
        // one store build and the store-shots and video-capture modes.
        if (!isPremiumOrTrial && AppBuild.store != LocationBootstrap.Store.HUAWEI && !AppLog.storeShotsMode && !AppLog.videoCaptureMode) {
            String lang = Localization.getLanguageCode(Localization.getLanguage());
            // The title is spelled differently when the current language code, lowercased, is
            // "ru".
            String title = lang != null && "ru".equals(lang.toLowerCase()) ? "Кристал Доум" : "Crystal Dome";
            title += " - " + Localization.get("Ad");
            item = new MenuItem(11, -1, title);
            item.emoji = "\uD83C\uDF84"; // christmas tree
            surpriseItems.add(item);

            if (appStatus.getBoolean("fillwords_show_menu_item")) {
                title = "Игра в слова - " + Localization.get("Ad");
                item = new MenuItem(12, -1, title);
                item.icon = R.drawable.fillwords_72x72;
                item.iconColored = true;
                surpriseItems.add(item);
            }
        }
        // The dialog and its view are built on the first call only. Later calls just notify the
        // existing adapter, which already wraps the refilled surpriseItems.
        if (surpriseDialog == null) {
            Context context = getHostActivity();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            surpriseView = inflater.inflate(R.layout.surprise_list_layout, null);
            ListView list = (ListView) surpriseView.findViewById(R.id.list);
            surpriseAdapter = new MenuItemAdapter(getHostActivity(), surpriseItems);
            list.setAdapter(surpriseAdapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // The app controller is captured once, when this listener is created with the
                // first dialog, and the reused dialog keeps that reference.
                private final AppController presenter = mainScreen.getAppController();

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item is read back through the list's adapter, which wraps surpriseItems.
                    MenuItem item = (MenuItem) (list.getAdapter().getItem(position));
                    int itemId = item.id;
                    HashMap<String, String> props = new HashMap<>();
                    props.put("name", "menu_surprise");
                    Analytics.logEvent(AnalyticsEvents.EVENT, props);

                    if (itemId == 3) { // Amelie
                        runAmelieAction();
                    } else if (itemId == 1) { // Football
                        runFootballAction();
                    } else if (itemId == 2) { // Fiesta
                        runFiestaAction();
                    } else if (itemId == 11) { // Ad
                        openAdAppStore();
                    } else if (itemId == 12) { // Fillwords
                        openFillwordsLink();
                    }

                    // The dialog closes after any row, including ids no branch handles.
                    surpriseDialog.dismiss();
                }

                private void runAmelieAction() {
                    // Stage events are posted to glThread because they act on the rendered
                    // landscape.
                    glThread.execute(() -> playAmelieEvent());
                }

                private void runFiestaAction() {
                    glThread.execute(() -> playFiestaEvent());
                }

                private void openFillwordsLink() {
                    Activity activity = getHostActivity();
                    // A failed launch shows a toast, and any other exception is logged. The
                    // analytics event below is recorded whether or not the link opened.
                    String url = "https://redirect.appmetrica.yandex.com/serve/TRACKING_ID";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException notFound) {
                        Toast.makeText(activity, Localization.get("Error"), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        AppLog.error(e);
                    }
                    HashMap<String, String> props = new HashMap<>();
                    props.put("name", "fillwords_menu_item_tap");
                    Analytics.logEvent(AnalyticsEvents.EVENT, props);
                }

                private void runFootballAction() {
                    glThread.execute(() -> startFootballGame());
                }

                private void playAmelieEvent() {
                    // Returns without acting when the thread was disposed between posting and
                    // running.
                    if (glThread.isDisposed()) return;
                    presenter.getApp().view.stage.getLandscape().specialEvent("amelie");
                }

                private void playFiestaEvent() {
                    presenter.getApp().view.stage.getLandscape().specialEvent("fiesta");
                }

                private void startFootballGame() {
                    if (glThread.isDisposed()) return;
                    GameController gameController = presenter.getGameController();
                    // A new game is created only when none is set, so repeated taps do not replace
                    // a running game.
                    if (gameController.getGame() == null) {
                        gameController.setGame(new FootballGame(presenter));
                    }
                }

                private void openAdAppStore() {
                    Activity activity = getHostActivity();
                    String url = "https://play.google.com/store/apps/details?id=APP_PACKAGE_ID";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException notFound) {
                        Toast.makeText(activity, Localization.get("Error"), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        AppLog.error(e);
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(Localization.get("Surprises"));
            builder.setView(surpriseView);
            surpriseDialog = builder.create();
        } else {
            surpriseAdapter.notifyDataSetChanged();
        }
        surpriseDialog.show();
    }

    private void refreshWeatherState() {
        // Runs on the controller's thread; a disposed or cleared thread means the screen is going
        // away.
        if (glThread == null || glThread.isDisposed()) return;
        // The cloud value may be null; equalsNullSafe treats null as matching none of the three
        // values.
        String momentString = mainScreen.getAppController().getApp().view.stage.getStageModel().momentModel.weather.current.clouds.getValue();
        // Only "partlyCloudy", "fair" and "mostlyCloudy" count as cloudy; any other value,
        // including null, gives false.
        boolean isCloudy = MiscUtils.equalsNullSafe(momentString, "partlyCloudy") ||
                MiscUtils.equalsNullSafe(momentString, "fair") ||
                MiscUtils.equalsNullSafe(momentString, "mostlyCloudy");
        // The result is handed to the main thread inside a WeatherCallback together with this
        // controller.
        AppContext.getInstance().mainThread.post(new WeatherCallback(this, isCloudy));
    }

    /**
     * The order of the add calls below is the order in which the rows are displayed.
     */
    private void buildMenuItems() {
        MenuItem item;
        int orientation = mainScreen.getActivity().getResources().getConfiguration().orientation;
        AppStatusTracker appStatus = AppHost.getInstance().getAppStatus();

        menuItems.clear();

        boolean isLicensed = !AppHost.getInstance().getModel().getPremiumState().isUnlicensed();
        if (!isLicensed) {
            // Unlicensed users with a nonzero discount get a sale row at the top. For example, a
            // discount of 30 formats "Sale! 30% off", which is then passed through
            // Localization.get again.
            long discount = appStatus.getDiscountPercent();
            if (discount != 0) {
                String text = Localization.format("Sale! {0}% off", "" + discount);
                item = new MenuItem(19, 3, R.drawable.ic_yowindow_24, Localization.get(text));
                item.subtitle = Localization.get("Get Full Version");
                menuItems.add(item);
            }
        }

        // The Test and Debug rows share the same condition, so they always appear together.
        if (DebugFlags.isDebug || LocaleHelper.isTestMode()) {
            item = new MenuItem(TEST_LAUNCHER_ITEM_ID, -1, "Test");
            item.emoji = "\uD83D\uDE80"; // rocket
            menuItems.add(item);
        }

        if (LocaleHelper.isTestMode() || DebugFlags.isDebug) {
            item = new MenuItem(DEBUG_ITEM_ID, -1, "Debug");
            item.emoji = "\uD83C\uDF5E"; // bread
            menuItems.add(item);
        }

        // Store-shot and video-capture rows need dev mode as well as their capture flag.
        if (DebugFlags.devMode) {
            if (AppLog.storeShotsMode) {
                menuItems.add(new MenuItem(14, -1, Localization.get("Store shots")));
            }
            if (AppLog.videoCaptureMode) {
                menuItems.add(new MenuItem(15, -1, Localization.get("Video capture")));
            }
        }
        // Locations is added only on tablets in landscape, which is why the orientation listener
        // closes a showing popup.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && (DeviceInfo.isTablet)) {
            item = new MenuItem(21, R.drawable.ic_location_city_grey_24dp, Localization.get("Locations"));
            menuItems.add(item);
        }

        if (appStatus.getBoolean("show_landscape_menu_item")) {
            item = new MenuItem(17, R.drawable.ic_landscape_gray600_24dp, Localization.get("Landscape"));
            menuItems.add(item);
        }

        // The Weather row is always present.
        item = new MenuItem(20, R.drawable.ic_cloud_queue_grey_24dp, Localization.get("Weather"));
        menuItems.add(item);

        // The current location may be null; then radar counts as unavailable.
        GeoLocationInfo info = mainScreen.getCurrentLocation();
        boolean radarAvailable = false;
        if (info != null) {
            radarAvailable = info.isRadarAvailable();
        }

        boolean isForecaRadarEnabled = appStatus.getBoolean("foreca_radar_enabled");
        // The row appears if radar is available here or the remote radar flag is on, but never on
        // one store build.
        boolean showRadar = radarAvailable || isForecaRadarEnabled;
        if (AppBuild.store == LocationBootstrap.Store.AMAZON) {
            showRadar = false;
        }
        int radarIcon = R.drawable.ic_map_grey600_24dp;
        String radarTitle = Localization.get("Map");
        // The row is titled "Radar" with a radar icon when radar is available or the location's
        // region is supported; otherwise it is titled "Map". For example, a null location with the
        // remote flag on shows "Map".
        if (radarAvailable || info != null && RadarRegions.isSupported(info.getRegionId())) {
            radarIcon = R.drawable.ic_radar_grey600_24dp;
            radarTitle = Localization.get("Radar");
        }
        if (showRadar) {
            menuItems.add(new MenuItem(12, radarIcon, radarTitle));
        }

        String options = Localization.get("Options");
        // When the lookup returns the key unchanged, the row reads "Settings" instead.
        if (options.equals("Options")) options = "Settings";
        item = new MenuItem(1, R.drawable.ic_settings_vector_grey600_24dp, options);
        menuItems.add(item);

        // Separator rows have background 1, which onItemClick ignores.
        item = MenuItem.separator();
        menuItems.add(item);

        item = new MenuItem(2, R.drawable.ic_share_grey600_24dp, Localization.get("Share"));
        menuItems.add(item);

        // The wallpaper row needs this app's live wallpaper not to be active with its service
        // running, the change-live-wallpaper intent to resolve, and the manager to allow and
        // support wallpapers. Any exception while checking hides the row.
        boolean showWallpaper = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && AppBuild.store != LocationBootstrap.Store.AMAZON) {
            WallpaperManager manager = WallpaperManager.getInstance(mainScreen.getActivity());
            if (manager != null) {
                boolean isYotaLive = false;
                WallpaperInfo wallpaperInfo = null;
                try {
                    // If the lookup fails, the info stays null, which counts as this app's
                    // wallpaper not being active.
                    wallpaperInfo = manager.getWallpaperInfo();
                } catch (Exception ignore) {
                }
                if (wallpaperInfo != null) {
                    isYotaLive = "yo.wallpaper.Wallpaper".equals(wallpaperInfo.getServiceName());
                    if (isYotaLive) {
                        isYotaLive = AppHost.getInstance().isWallpaperServiceRunning();
                    }
                }
                Intent i = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                ComponentName wallpaperClass = new ComponentName(mainScreen.getActivity().getPackageName(), "yo.wallpaper.Wallpaper");
                i.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, wallpaperClass);
                boolean hasIntent = FileUtils.isIntentResolvable(mainScreen.getActivity(), i);
                showWallpaper = !isYotaLive && hasIntent;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (!manager.isSetWallpaperAllowed()) showWallpaper = false;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!manager.isWallpaperSupported()) showWallpaper = false;
                    }
                } catch (Exception e) {
                    showWallpaper = false;
                }
            }
        }
        if (showWallpaper) {
            item = new MenuItem(5, R.drawable.ic_now_wallpaper_grey600_24dp, Localization.get("Wallpaper"));
            menuItems.add(item);
        }

        // The rate row is never shown against the debug server. Otherwise it is shown until rate
        // is clicked, or always if RatePrefs says so.
        boolean showAppraise = !LocationBootstrap.debugServer && (RatePrefs.isAlwaysShown() || !Prefs.isRateClicked());
        if (showAppraise) {
            String appraiseText = Localization.get("Rate YoWindow");
            item = new MenuItem(10, R.drawable.ic_heart_outline_grey600_24dp, appraiseText);
            menuItems.add(item);
        }

        // The "Problem?" row is always present.
        item = new MenuItem(11, R.drawable.ic_ambulance, Localization.get("Problem?"));
        menuItems.add(item);

        // Either of the two package names counts as the reader being installed.
        boolean readerInstalled = AndroidUtils.isPackageInstalled(getHostActivity(), "org.geometerplus.zlibrary.ui.android");
        readerInstalled = readerInstalled || AndroidUtils.isPackageInstalled(getHostActivity(), "com.fbreader");

        PremiumState premiumState = AppHost.getInstance().getModel().getPremiumState();
        boolean premiumOrTrial = premiumState.isInTrial() || !premiumState.isUnlicensed();
        boolean isFbReaderBuild = appStatus.getBoolean("fb_reader_show_menu_item");
        // The reader promotion goes to unlicensed, non-trial users, either in dev mode or when the
        // reader is missing and the status flag is on, outside capture modes. It is preceded by
        // its own separator.
        if (!premiumOrTrial && (DebugFlags.devMode || (!readerInstalled && isFbReaderBuild)) && !AppLog.storeShotsMode && !AppLog.videoCaptureMode) {
            String text = appStatus.getString("fb_reader_menu_item_text");
            boolean testingMode = DebugFlags.devMode;
            item = MenuItem.separator();
            menuItems.add(item);
            item = new MenuItem(18, 2, R.drawable.ic_fb_reader, text);
            menuItems.add(item);
        }

        String notificationText = appStatus.getString("overflow_notification_text");
        // Only a non-empty notification text adds a row.
        if (!"".equals(notificationText) && notificationText != null) {
            boolean isAdNotification = !appStatus.getBoolean("overflow_notification_not_ad");
            // A notification marked as an ad is shown only to unlicensed users and gets background
            // 2; a non-ad notification is shown to everyone with background 0. For example, with
            // overflow_notification_not_ad false and a licensed user, no row is added.
            boolean shouldShowAdNotification = !isAdNotification || premiumState.isUnlicensed();
            if (shouldShowAdNotification) {
                int backgroundType = isAdNotification ? 2 : 0;
                item = new MenuItem(16, backgroundType, R.drawable.ic_yowindow_24, Localization.get(notificationText));
                menuItems.add(item);
            }
        }
    }

    private void dismissPopup() {
        AppLog.log("OverflowMenuController.dismissPopup()");
        // Safe to call repeatedly, and it is called from both the popup's own dismiss listener and
        // the action handlers. Clearing the field lets open() build a new popup.
        if (popupWindow == null) return;
        popupWindow.dismiss();
        popupWindow = null;
        // The system UI is refreshed after the popup window goes away.
        mainScreen.updateSystemUi();
    }

    private MainActivity getHostActivity() {
        return mainScreen.getMainActivity();
    }

    /**
     * Maps the city id of the current location to a fixed chat invite for three ids; every other
     * city returns null.
     */
    private String getChatUrl() {
        String id = mainScreen.getAppController().getLocationModel().getLocation().getId();
        String cityId = LocationIdUtil.getCityId(AppHost.getInstance().getModel().getLocationManager().getLocationInfo(id));
        String result = null;
        if ("498817".equals(cityId)) {
            result = "https://t.me/joinchat/INVITE_CODE_1";
        }
        else if ("524901".equals(cityId)) {
            result = "https://t.me/joinchat/INVITE_CODE_2";
        }
        else if ("703448".equals(cityId)) {
            result = "https://t.me/joinchat/INVITE_CODE_3";
        }
        return result;
    }

    /**
     * Runs on glThread. It returns if that thread is gone or disposed; otherwise it computes the
     * weather state once, then subscribes for later changes.
     */
    private void attachWeatherListener(MainAppController controller) {
        if (glThread == null) return;
        if (glThread.isDisposed()) return;
        refreshWeatherState();
        weatherListening = true;
        controller.getLocationModel().getWeather().onChange.subscribe(weatherListener);
    }

    private void onWeatherChanged(Event event) {
        refreshWeatherState();
    }

    private void onPopupDismissed() {
        // A popup closed by an outside touch ends up here, so popupWindow is cleared either way.
        dismissPopup();
    }

    /**
     * Opens the alarm list activity on the host activity.
     */
    public void openAlarmSettings() {
        AppLog.log("OverflowMenuController.onAlarmSettings()");
        AlarmListActivity.start(getHostActivity());
    }

    public void open() {
        AppLog.log("OverflowMenuController.open()");
        // Items are rebuilt only for a new popup: the overflow listener reads this list by
        // position, and a showing popup's adapter holds it.
        if (popupWindow != null) {
            AppLog.warn("Popup menu is already open");
            return;
        }
        buildMenuItems();

        // Fails fast when called off the main thread, because views and the popup are created
        // below.
        AppContext.getInstance().mainThread.checkThread();

        LayoutInflater inflater = mainScreen.getLayoutInflater();
        View contentView = inflater.inflate(R.layout.overflow_menu_layout, null);
        View refreshButton = contentView.findViewById(R.id.refresh);
        // The header buttons go to onClick, which closes the popup before acting.
        refreshButton.setOnClickListener(this);

        View alarmButton = contentView.findViewById(R.id.alarm);
        alarmButton.setOnClickListener(this);

        View surpriseButton = contentView.findViewById(R.id.surprise);
        surpriseButton.setOnClickListener(this);

        ListView listView = (ListView) contentView.findViewById(R.id.overflow_menu_list);
        MenuItemAdapter menuItemAdapter = new MenuItemAdapter(getHostActivity(), menuItems);
        listView.setAdapter(menuItemAdapter);
        listView.setOnItemClickListener(overflowItemListener);

        int maxWidth = measureMaxWidth(mainScreen.getActivity(), menuItemAdapter);
        // The list is widened to 5% more than its widest row, so widest rows of 180 and 200 pixels
        // give 189 and 210.
        listView.getLayoutParams().width = (int) (maxWidth * 1.05f);

        // These fixed sizes are overridden by the wrap-content window layout mode set below.
        int w = 500;
        int h = 500;
        popupWindow = new PopupWindow(mainScreen.getActivity());
        popupWindow.setContentView(contentView);
        popupWindow.setWidth(w);
        popupWindow.setHeight(h);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(mainScreen.getActivity().getResources().getDrawable(R.drawable.overflow_rect));
        popupWindow.setOutsideTouchable(true);

        PopupUtils.setElevation(popupWindow, 8f);
        popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOnDismissListener(() -> onPopupDismissed());

        View anchorView = mainScreen.getActivity().findViewById(R.id.main_content);

        // Four density-scaled units are used as the inset from the anchor's corner.
        int padding = (int) (mainScreen.getAppController().getApp().getRenderer().getUiManager().dpiScale * 4.0f);

        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        try {
            // The popup is anchored top-right, or top-left in right-to-left locales. A failure to
            // show is logged rather than thrown.
            int gravity = Gravity.TOP | (Localization.isRtl ? Gravity.LEFT : Gravity.RIGHT);
            popupWindow.showAtLocation(anchorView, gravity, padding, padding);
        } catch (Exception e) {
            AppLog.error(e);
        }

        boolean isUnlicensed = AppHost.getInstance().getModel().getPremiumState().isUnlicensed();
        // Ads are preloaded for unlicensed users, except on API level O and one store build. Each
        // owner is loaded only when it is neither loading nor loaded, so repeated opens do not
        // start duplicate loads.
        if (isUnlicensed && Build.VERSION.SDK_INT != Build.VERSION_CODES.O && AppBuild.store != LocationBootstrap.Store.HUAWEI) {
            RewardedVideoOwner rewardedVideoOwner = mainScreen.getAppController().getRewardedVideoOwner();
            if (!rewardedVideoOwner.isLoading() && !rewardedVideoOwner.isLoaded()) {
                rewardedVideoOwner.load();
            }
            InterstitialOwner interstitialOwner = mainScreen.getAppController().getInterstitialOwner();
            if (!interstitialOwner.isLoading() && !interstitialOwner.isLoaded()) {
                interstitialOwner.load();
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Each header button first closes the popup, then runs its action.
        int id = v.getId();
        switch (id) {
            case R.id.refresh:
                dismissPopup();
                updateWeather();
                break;
            case R.id.alarm:
                dismissPopup();
                openAlarmSettings();
                break;
            case R.id.surprise:
                dismissPopup();
                openSurpriseMenu();
                break;
        }
    }


    /**
     * Must run before rows that use glThread or the debug dialog. The weather subscription is
     * posted to glThread rather than done here.
     */
    void initialize() {
        MainAppController controller = mainScreen.getAppController();
        debugDialogFactory = new DebugDialogFactory(controller);
        glThread = controller.getThreadController();
        glThread.execute(() -> attachWeatherListener(controller));
    }

    public void dispose() {
        AppLog.log("OverflowMenuController.dispose()");
        // Removes the configuration listener added in the constructor.
        mainScreen.getMainActivity().configurationSignal.remove(orientationListener);
        // Unsubscribes only if attachWeatherListener() actually subscribed; glThread may have been
        // disposed before that task ran.
        if (weatherListening) {
            weatherListening = false;
            mainScreen.getAppController().getLocationModel().getWeather().onChange.unsubscribe(weatherListener);
        }
        if (debugDialogFactory != null) {
            debugDialogFactory = null;
        }
        // Clearing the thread makes pending weather refreshes return early. The listener must be
        // removed above first, because it still needs mainScreen.
        glThread = null;
        mainScreen = null;
    }

    /**
     * Public entry for toggling the Amelie surprise row; it returns the setter's result.
     */
    public Unit updateAmelie(boolean enable) {
        return setAmelieEnabled(enable);
    }
}
