/*
 * Each factory fixes the state: success carries a value with no error, error carries an error with
 * a null value, loading carries neither under PROGRESS.
 */
package yo.host.ui.landscape.result

import yo.host.ui.landscape.organizer.model.LoadState

/** The state of a load and, once it succeeded, its value. */
class LoadResult<T> private constructor(val state: LoadState, val value: T?, val error: Any?) {
    companion object {
        @JvmStatic
        fun <T> success(value: T): LoadResult<T> = LoadResult(LoadState.SUCCESS, value, null)

        @JvmStatic
        fun <T> error(error: Any?): LoadResult<T> = LoadResult(LoadState.ERROR, null, error)

        @JvmStatic
        fun <T> loading(): LoadResult<T> = LoadResult(LoadState.PROGRESS, null, null)
    }
}
