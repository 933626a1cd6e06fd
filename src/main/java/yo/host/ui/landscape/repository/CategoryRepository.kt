/*
 * start stores the arguments that later mark the selected landscape, and load runs one showcase
 * task at a time. While the task runs, state reports loading; when it finishes, items gets the
 * rebuilt category list and state reports loading done. Both go through LiveData.setValue, which
 * LiveData permits only on the main thread, so load runs there. dispose cancels a running task and
 * drops the onListChange listeners.
 */
package yo.host.ui.landscape.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.event.Listeners
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.TaskEvent
import yo.host.ui.landscape.LandscapeArgs
import yo.host.ui.landscape.organizer.model.list.CategoryState
import yo.host.ui.landscape.organizer.model.list.ItemListChange
import yo.host.ui.landscape.view.CategoryViewItem
import yo.host.ui.landscape.view.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.model.landscape.LoadShowcaseTask
import java.util.Calendar

/**
 * The organizer's categories: the showcase's groups from the server ("native" first, then the
 * landscape of the day as "random"), then the user's own landscapes ("author") and the recent
 * ones ("recent"). When the showcase can't be had, the user's categories still come (isError).
 */
class CategoryRepository {
    private val items = MutableLiveData<List<CategoryViewItem>>()
    private val state = MutableLiveData<CategoryState>()

    @JvmField
    val onListChange = Signal<ItemListChange>()

    /**
     * Until start is called no landscape id is set, so no item is marked selected.
     */
    private var args = LandscapeArgs(null, null, false, false)
    private var task: LoadShowcaseTask? = null
    var isError = false
        private set

    fun getItems(): LiveData<List<CategoryViewItem>> = items

    fun getState(): LiveData<CategoryState> = state

    /**
     * Stays true from load until the task finishes or dispose clears it.
     */
    fun isLoading(): Boolean = task != null

    fun start(args: LandscapeArgs) {
        this.args = args
    }

    fun load() {
        // A call while a task runs is ignored, so at most one task's result reaches items.
        if (task != null) return
        val loadTask = LoadShowcaseTask()
        task = loadTask
        // Observers see the loading state before the task starts.
        state.value = CategoryState().also { it.loading = true }
        loadTask.onFinishSignal.addOnce(Listeners.create<TaskEvent> {
            // A task that was cancelled by dispose or replaced no longer matches task, so its late
            // result is dropped.
            if (task !== loadTask) return@create
            task = null
            isError = !loadTask.isSuccess
            // On failure build(null) yields only the user's categories.
            items.value = build(if (loadTask.isSuccess) loadTask.result else null)
            state.value = CategoryState().also { it.loading = false }
        })
        loadTask.start()
    }

    fun dispose() {
        task?.cancel()
        task = null
        onListChange.removeAll()
    }

    private fun build(groups: JsonArray?): List<CategoryViewItem> {
        val result = ArrayList<CategoryViewItem>()
        val known = HashMap<String, JsonObject>()
        // A null showcase reads as no groups.
        for (element in groups ?: JsonArray(emptyList())) {
            val group = element.jsonObject
            val id = JsonHelper.getString(group, "id")!!
            val category = newCategory(id, JsonHelper.getStringOr(group, "name", id)!!)
            // The "native" group gets layout 0; every other group gets layout 1.
            category.layoutType = if (id == "native") 0 else 1
            for (landscape in LoadShowcaseTask.group(group)) {
                val json = landscape.jsonObject
                known[JsonHelper.getString(json, "id")!!] = json
                category.items.add(createItem(id, JsonHelper.getString(json, "id")!!, json))
            }
            result.add(category)
            if (id == "native" && category.items.isNotEmpty()) {
                val random = newCategory("random", "Random landscape")
                val day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
                // Picks by day of year from the landscapes of the groups read so far, e.g. day 45
                // with 10 known gives index 5.
                val pick = known.values.toList()[day % known.size]
                random.items.add(createItem("random", JsonHelper.getString(pick, "id")!!, pick))
                result.add(random)
            }
        }
        val author = newCategory("author", "My landscapes")
        author.isEditable = true
        // An id absent from the showcase gets null JSON, so createItem falls back to the manifest
        // name.
        AuthorLandscapes.ids().mapTo(author.items) { createItem("author", it, known[it]) }
        author.expanded = true
        // A non-empty author category is locked; an empty one starts selected.
        author.locked = author.items.isNotEmpty()
        author.selected = author.items.isEmpty()
        result.add(author)
        val recent = newCategory("recent", "Recent")
        RecentLandscapes.ids().mapTo(recent.items) { createItem("recent", it, known[it]) }
        // The author category is always added, the recent one only when it has entries.
        if (recent.items.isNotEmpty()) result.add(recent)
        return result
    }

    private fun newCategory(id: String, title: String) = CategoryViewItem(id, title).also { it.items = ArrayList() }

    private fun createItem(category: String, id: String, json: JsonObject?): LandscapeViewItem {
        val info = LandscapeInfoCollection.getOrCreate(id)
        val item = LandscapeItemFactory.create(category, info, null)
        // Name order: showcase name, then manifest name, then the id's last segment ("a/b/c" gives
        // "c").
        item.name = JsonHelper.getStringOr(json, "name", null) ?: info.manifest.name ?: id.substringAfterLast('/')
        item.thumbnailUrl = JsonHelper.getStringOr(json, "thumbnail", null)
        item.premium = JsonHelper.getBooleanOr(json, "premium", false)
        item.selected = id == args.landscapeId
        return item
    }
}
