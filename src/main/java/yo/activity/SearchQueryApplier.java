/*
 * A Kotlin Function0 callback that holds a query and, when run, hands it to the fragment's
 * applySearchQueryOnMain and returns that method's result as its own.
 */
package yo.activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Applies a search query on the main thread.
 */
public final class SearchQueryApplier implements Function0<Unit> {
    private final MainFragment fragment;
    private final String query;

    public SearchQueryApplier(MainFragment fragment, String query) {
        this.fragment = fragment;
        this.query = query;
    }

    @Override
    public Unit invoke() {
        return fragment.applySearchQueryOnMain(query);
    }
}
