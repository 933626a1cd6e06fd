package yo.host.ui.landscape.card

import yo.lib.gl.stage.landscape.LandscapeInfo

/**
 * A card's load: the landscape's info, or null while none was loaded.
 */
class CardLoadResult(@JvmField val value: LandscapeInfo?)
