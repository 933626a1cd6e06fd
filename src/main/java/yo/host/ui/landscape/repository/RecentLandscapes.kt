package yo.host.ui.landscape.repository

import android.content.Context
import kit.android.AppContext
import yo.host.ui.landscape.view.LandscapeViewItem

/**
 * Ids of landscapes in a stored list, newest first.
 */
open class LandscapeIdList(private val key: String, private val limit: Int) {
    private fun prefs() = AppContext.getInstance().context.getSharedPreferences("landscapes", Context.MODE_PRIVATE)

    /**
     * Ids are stored joined by newlines; an absent key or blank lines give no entries.
     */
    fun ids(): List<String> = prefs().getString(key, "")!!.split('\n').filter { it.isNotEmpty() }

    fun add(id: String) {
        val ids = ids().toMutableList()
        // Adding an id again moves it to the front instead of duplicating it. Beyond limit the
        // oldest are dropped, e.g. with a limit of 20 the 21st goes.
        ids.remove(id)
        ids.add(0, id)
        save(ids.take(limit))
    }

    private fun save(ids: List<String>) {
        prefs().edit().putString(key, ids.joinToString("\n")).apply()
    }

    /**
     * Takes the landscape out of the list; the callback hears whether it was there.
     */
    open fun remove(item: LandscapeViewItem, callback: (Boolean) -> Unit) {
        val ids = ids().toMutableList()
        val found = ids.remove(item.landscapeId)
        save(ids)
        callback(found)
    }
}

/**
 * The landscapes the user opened lately.
 */
object RecentLandscapes : LandscapeIdList("recent", 20)
