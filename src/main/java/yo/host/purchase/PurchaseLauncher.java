package yo.host.purchase;

import android.app.Activity;
import android.content.Intent;

import yo.activity.SubscriptionActivity;

/**
 * Opens the purchase of the full version: the subscription screen.
 */
public final class PurchaseLauncher {
    private PurchaseLauncher() {
    }

    /**
     * @param fromUnlockDialog whether a feature's unlock dialog asked for it
     */
    public static void open(Activity activity, boolean fromUnlockDialog) {
        Intent intent = new Intent(activity, SubscriptionActivity.class);
        // The key must match the one SubscriptionActivity reads the flag back with.
        intent.putExtra("fromUnlockDialog", fromUnlockDialog);
        activity.startActivity(intent);
    }
}
