/*
 * Phases of a load: only PROGRESS counts as loading, only ERROR as error.
 */
package yo.host.ui.landscape.organizer.model

enum class LoadState {
    PROGRESS, DEFAULT, SUCCESS, ERROR;

    val isLoading: Boolean get() = this == PROGRESS

    val isError: Boolean get() = this == ERROR
}
