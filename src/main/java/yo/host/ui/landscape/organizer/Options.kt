package yo.host.ui.landscape.organizer

/**
 * How the organizer was opened: in select mode it only picks a landscape.
 */
class Options {
    @JvmField
    var isSelectMode = false
}
