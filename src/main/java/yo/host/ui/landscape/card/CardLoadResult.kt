package yo.host.ui.landscape.card

import yo.lib.gl.stage.landscape.LandscapeInfo

/**
 * A card's load: the landscape's info with its manifest, or null when it failed.
 */
class CardLoadResult(@JvmField val value: LandscapeInfo?)
