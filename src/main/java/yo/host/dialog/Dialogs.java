package yo.host.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import app.res.AppInfo;
import lib.core.AppLog;
import rs.lib.mp.locale.Localization;
import yo.host.AppHost;
import yo.host.purchase.PurchaseLauncher;
import yo.host.startup.LocationBootstrap;

/**
 * The host's dialogs over the main screen.
 */
public final class Dialogs {
    /**
     * No instances. Only the static methods are used.
     */
    private Dialogs() {
    }

    /**
     * A part of the app could not be loaded: the store page is offered, and the screen closes.
     */
    public static void showResourceError(Activity activity, String resource) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(":( " + resource)
                .setMessage(Localization.translate("This version of the app is not compatible with your device.") + " " + Localization.translate("Please, install YoWindow from Google Play."))
                .setPositiveButton(Localization.translate("Open Google Play"), (d, which) -> open(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppInfo.getInstance().storeUrl))))
                .create();
        // Any dismissal, including after the store opens, closes the activity.
        dialog.setOnDismissListener(d -> activity.finish());
        dialog.show();
    }

    /**
     * Both editions are installed: the user is sent to the other one, and this screen closes.
     */
    public static void showOtherEdition(Activity activity) {
        // With an UNLIMITED licence the other package is yo.app.free, otherwise yo.app.
        String other = LocationBootstrap.licenseType == LocationBootstrap.LicenseType.UNLIMITED ? "yo.app.free" : "yo.app";
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(Localization.get("Another edition of the app is installed. Please, use it."))
                .setPositiveButton(Localization.get("Open"), (d, which) -> open(activity, activity.getPackageManager().getLaunchIntentForPackage(other)))
                .create();
        dialog.setOnDismissListener(d -> activity.finish());
        dialog.show();
    }

    /**
     * The sale of the full version, at the discount the remote config gives.
     */
    public static void showSale(Activity activity, boolean fromUnlockDialog) {
        // The percent is shown as given. For example, 30 gives "Sale! 30% off".
        int discount = AppHost.getInstance().getRemoteConfig().getDiscountPercent();
        new AlertDialog.Builder(activity)
                .setTitle(Localization.format("Sale! {0}% off", "" + discount))
                .setPositiveButton(Localization.get("Buy"), (d, which) -> PurchaseLauncher.open(activity, fromUnlockDialog))
                .setNegativeButton(Localization.get("Cancel"), null)
                .show();
    }

    private static void open(Activity activity, Intent intent) {
        // A null intent does nothing. A missing target activity is logged instead of crashing.
        if (intent == null) {
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.logException(e);
        }
    }
}
