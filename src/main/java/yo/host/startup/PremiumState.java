/*
 * Tracks whether premium features are unlocked. refresh sets the licenseCode flag from the
 * unlimited license type or the billing model's unlock state and dispatches changeSignal only when
 * the flag flips. registerListener hooks refresh onto option changes, and that listener dispatches
 * changeSignal again after each refresh. Trial checks count days since a start time kept in
 * TrialStorage, which touchTrial resets to now.
 */
package yo.host.startup;

import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.TimeUtil;

import yo.host.AppHost;
import yo.host.billing.BillingModel;
import yo.host.billing.CacheManager;
import yo.host.startup.trial.TrialStorage;
import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.GeoLocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;

public final class PremiumState {
    public static final Companion companion = new Companion(null);
    public Signal<Object> changeSignal = new Signal<>();
    /**
     * Single flag behind isUnlicensed, isFree, isEnabled and isLicensed; it stays false until
     * refresh sets it.
     */
    private boolean licenseCode;
    /**
     * Set through setLicenseType and read only by isFreeStoreBuild; refresh checks the static
     * LocationBootstrap.licenseType instead.
     */
    private LocationBootstrap.LicenseType licenseType = LocationBootstrap.LicenseType.FREE;
    private final EventListener<Event> billingListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            refresh();
            changeSignal.dispatch(null);
        }
    };

    private final long getElapsedTrialTime() {
        long trialStart = TrialStorage.getStartTime();
        // A start time of zero means no trial was started, and the -1 returned makes isInTrial
        // answer false.
        if (trialStart == 0L) {
            return -1L;
        } else {
            long now = TimeUtil.now();
            long elapsedTime = TimeUtil.daysBetween(now, trialStart);
            return elapsedTime;
        }
    }

    public final boolean isDaytime() {
        AppHost host = AppHost.getInstance();
        // The selected location's time zone gives its local time before the daytime check.
        GeoLocationInfo info = LocationInfoCollection.get(host.getModel().getLocationModel().getSelectedId());
        long moment = TimeUtil.getLocalTime(info.getTimeZone());
        return info.isDaytime(moment, 4);
    }

    public final int getCode() {
        // Returns -1 whatever the license state.
        return -1;
    }

    public final boolean isUnlicensed() {
        return !this.licenseCode;
    }

    public final boolean isFreeStoreBuild() {
        // True only for the free license type on one of the three listed store builds.
        return this.licenseType == LocationBootstrap.LicenseType.FREE
            && (AppBuild.store == LocationBootstrap.Store.PLAY_STORE || AppBuild.store == LocationBootstrap.Store.BETA || AppBuild.store == LocationBootstrap.Store.HUAWEI);
    }

    public final boolean isInTrial() {
        // the trial lasts 7 days from its start
        byte trialDays = 7;
        long elapsedTime = this.getElapsedTrialTime();
        if (elapsedTime < 0L) {
            return false;
        } else {
            // Day seven still counts: with 7 elapsed days diff is 0 and the trial holds, and with
            // 8 it is -1 and the trial ends.
            long diff = (long) trialDays - elapsedTime;
            boolean inTrial;
            if (diff >= 0L) {
                inTrial = true;
            } else {
                inTrial = false;
            }

            return inTrial;
        }
    }

    /**
     * Whether premium features are locked (the organizer's and the card's name for it).
     */
    public final boolean isFree() {
        return !this.licenseCode;
    }

    public final boolean isEnabled() {
        return this.licenseCode;
    }

    public final boolean isLicensed() {
        return this.licenseCode;
    }

    public final void touchTrial() {
        TrialStorage.setStartTime(TimeUtil.now());
    }

    public final void setLicenseType(LocationBootstrap.LicenseType licenseType) {
        this.licenseType = licenseType;
    }

    public final void registerListener() {
        Options.getRead().onChange.add(this.billingListener);
        this.refresh();
    }

    public final void refresh() {
        boolean newCode;
        AppHost host;
        if (LocationBootstrap.licenseType == LocationBootstrap.LicenseType.UNLIMITED) {
            newCode = true;
        } else {
            newCode = false;
            host = AppHost.getInstance();
            CacheManager billingController = host.getCacheManager();
            BillingModel billingModel = billingController.getBillingModel();
            if (billingModel.isUnlocked()) {
                newCode = true;
            } else {
                newCode = false;
            }
        }

        // Comparing first keeps changeSignal quiet when the state is unchanged.
        if (this.licenseCode != newCode) {
            this.licenseCode = newCode;
            this.changeSignal.dispatch(null);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
