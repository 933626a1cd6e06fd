/*
 * Wraps MainFragment.openLocationSearchOnMain as a Kotlin no-argument function, so Kotlin code can
 * keep it as a callback and call it later.
 */
package yo.activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Opens the location search on the main thread.
 */
public final class LocationSearchOpener implements Function0<Unit> {
    private final MainFragment fragment;

    public LocationSearchOpener(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Unit invoke() {
        return fragment.openLocationSearchOnMain();
    }
}
