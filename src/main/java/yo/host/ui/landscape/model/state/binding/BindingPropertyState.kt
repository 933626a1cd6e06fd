package yo.host.ui.landscape.model.state.binding

/**
 * How the card's "Where to show the landscape?" row looks: shown or not, and its summary.
 */
class BindingPropertyState(val isVisible: Boolean, val summary: String?)
