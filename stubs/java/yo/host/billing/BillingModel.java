/*
 * Stand-in for the app store's purchase state (see CacheManager): unpaid, nothing unlocked, unless
 * a test sets it.
 */
package yo.host.billing;

public final class BillingModel {
    private boolean unlocked;

    public boolean isUnlocked() {
        return unlocked;
    }

    /**
     * For tests only: what the store would answer after a purchase.
     */
    public void setUnlockedForTest(boolean value) {
        unlocked = value;
    }
}
