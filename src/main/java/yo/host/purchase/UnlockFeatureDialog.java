package yo.host.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ImageView;

import rs.lib.mp.locale.Localization;
import yo.app.view.ads.InterstitialOwner;
import yo.app.view.ads.RewardedVideoOwner;

/**
 * Offers a feature of the full version: its picture and what it does, the trial days left. With
 * days left the trial starts; with none, a rewarded video (when the ad owners are given and one
 * is loaded) starts it; the purchase button opens the purchase.
 */
public class UnlockFeatureDialog {
    /**
     * Read by show(); false leaves out the neutral purchase button.
     */
    public boolean showPurchaseButton = true;
    private final Activity activity;
    private final String title;
    private final String message;
    private final int trialDays;
    private int image;
    /**
     * Stays 0 unless set, which counts as no days left: the positive button then needs a loaded
     * video.
     */
    private int daysLeft;
    private RewardedVideoOwner rewardedVideoOwner;
    private Runnable onTrialStart;

    /**
     * @param trialDays the days of trial the feature has in all
     */
    public UnlockFeatureDialog(Activity activity, String title, String message, int trialDays) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.trialDays = trialDays;
    }

    public void setImage(int drawableId) {
        image = drawableId;
    }

    /**
     * The picture's address on the server, for the language given: nothing is fetched, the
     * picture shown is the one from setImage.
     */
    public void setImageUrl(String url, String language) {
    }

    public void setDaysLeft(int daysLeft) {
        this.daysLeft = daysLeft;
    }

    /**
     * The rewarded video can start the trial; the interstitial is not shown from here.
     */
    public void setAdOwners(RewardedVideoOwner rewardedVideoOwner, InterstitialOwner interstitialOwner) {
        this.rewardedVideoOwner = rewardedVideoOwner;
    }

    public void setOnTrialStart(Runnable onTrialStart) {
        this.onTrialStart = onTrialStart;
    }

    public void show() {
        // Negative days left show as 0, e.g. -3 with trialDays 7 reads "0/7".
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message + "\n\n" + Localization.get("Days left") + ": " + Math.max(daysLeft, 0) + "/" + trialDays)
                .setNegativeButton(Localization.get("Cancel"), null);
        if (image != 0) {
            ImageView view = new ImageView(activity);
            view.setImageResource(image);
            // Keeps the picture's aspect ratio when the view scales it.
            view.setAdjustViewBounds(true);
            builder.setView(view);
        }
        // No owner, or a video not loaded yet, leaves out the video choice.
        boolean videoReady = rewardedVideoOwner != null && rewardedVideoOwner.isLoaded();
        // Days left come first: with days left the button says "Try" even when a video is loaded.
        // Either way it runs onTrialStart, so that must be set before show() whenever this button
        // can appear.
        if (daysLeft > 0 || videoReady) {
            builder.setPositiveButton(Localization.get(daysLeft > 0 ? "Try" : "Watch video"), (dialog, which) -> onTrialStart.run());
        }
        if (showPurchaseButton) {
            // True tells the purchase screen that the unlock dialog opened it.
            builder.setNeutralButton(Localization.get("Get Full Version"), (dialog, which) -> PurchaseLauncher.open(activity, true));
        }
        builder.show();
    }
}
