package yo.host.ui.landscape.organizer.model

enum class LoadState { PROGRESS, DEFAULT, SUCCESS, ERROR }
