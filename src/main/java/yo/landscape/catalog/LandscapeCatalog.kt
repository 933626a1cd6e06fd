package yo.landscape.catalog

import yo.lib.gl.stage.landscape.LandscapeInfo

/**
 * removePrefix returns an id without the prefix unchanged.
 */
object LandscapeCatalog {
    /**
     * A native id without its prefix: "native:seaside" gives "seaside".
     */
    @JvmStatic
    fun stripNativePrefix(id: String): String = id.removePrefix(LandscapeInfo.NATIVE_PREFIX)
}
