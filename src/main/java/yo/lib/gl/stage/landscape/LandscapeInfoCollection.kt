package yo.lib.gl.stage.landscape

/**
 * The landscapes the app knows, by id.
 */
object LandscapeInfoCollection {
    private val infos = HashMap<String, LandscapeInfo>()

    @JvmStatic
    @Synchronized
    fun get(id: String): LandscapeInfo? = infos[id]

    @JvmStatic
    @Synchronized
    fun put(info: LandscapeInfo) {
        infos[info.id] = info
    }
}
