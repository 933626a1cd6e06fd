/*
 * Stand-in for the app store's billing service (Google Play Billing), which can't run here: the
 * billing cache manager that the host starts in the free edition. Its billing model answers
 * unpaid: nothing is unlocked.
 */
package yo.host.billing;

public final class CacheManager {
    private final BillingModel billingModel = new BillingModel();
    private boolean started;

    public void start() {
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    public BillingModel getBillingModel() {
        return billingModel;
    }
}
