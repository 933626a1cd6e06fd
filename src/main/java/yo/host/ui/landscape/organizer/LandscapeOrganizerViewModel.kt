/*
 * Connects a CategoryRepository, a LandscapeEditor and an EditResultHandler to the screen through
 * LiveData and signals. init must come first: it reads the arguments, starts the repository and
 * wires the editor. start then observes the repository for good and shows a stub row until
 * categories arrive. dispose, which onCleared also runs, removes those observers and any posted
 * paging step. Loaded categories are kept in all, and only the first shown are published.
 */
package yo.host.ui.landscape.organizer

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import app.styles.PermissionCallback
import rs.lib.mp.event.Signal
import rs.lib.mp.locale.Localization
import yo.host.ui.landscape.LandscapeArgs
import yo.host.ui.landscape.card.LandscapeCardFragment
import yo.host.ui.landscape.controller.EditResultHandler
import yo.host.ui.landscape.editor.LandscapeEditor
import yo.host.ui.landscape.organizer.model.DialogState
import yo.host.ui.landscape.organizer.model.EditorState
import yo.host.ui.landscape.organizer.model.ActivityRequest
import yo.host.ui.landscape.organizer.model.list.CategoryState
import yo.host.ui.landscape.organizer.model.list.ItemListChange
import yo.host.ui.landscape.organizer.state.ItemScrollState
import yo.host.ui.landscape.organizer.model.LoadState
import yo.host.ui.landscape.organizer.state.PermissionState
import yo.host.ui.landscape.organizer.state.ProgressState
import yo.host.ui.landscape.organizer.state.ToastMessage
import yo.host.ui.landscape.repository.AuthorLandscapes
import yo.host.ui.landscape.repository.CategoryRepository
import yo.host.ui.landscape.repository.RecentLandscapes
import yo.host.ui.landscape.view.CategoryViewItem
import yo.host.ui.landscape.view.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfo

/**
 * The landscape organizer's logic. Categories come from the repository a page (PAGE rows) at a
 * time. A tap on a landscape opens its card (request 16), or in select mode picks it; a picked
 * landscape (also the card's "Open") goes back to the caller through finishRequest, with the
 * landscape id as the result's data. A long press on a favourite starts edit mode, where a tap
 * asks to delete the landscape. The category the organizer is opened at is scrolled to.
 */
class LandscapeOrganizerViewModel : ViewModel() {
    private val progressState = MutableLiveData<ProgressState>()
    private val categoriesRefresh = MutableLiveData<Boolean>()
    private val categoryState = MutableLiveData<CategoryState>()
    private val permissionRequest = MutableLiveData<PermissionState>()
    /**
     * The request the screen last reported as handled, compared by identity in activityRequest.
     */
    private var handledRequest: ActivityRequest? = null

    /**
     * A request handled once isn't handed again to an observer that comes later.
     */
    private val activityRequest = object : MutableLiveData<ActivityRequest>() {
        // Each observer is wrapped, so when LiveData hands its last value to an observer that
        // comes later, a request already handled isn't started again.
        override fun observe(owner: LifecycleOwner, observer: Observer<in ActivityRequest>) =
            super.observe(owner) { if (it !== handledRequest) observer.onChanged(it) }
    }
    private val toastMessage = MutableLiveData<ToastMessage>()
    private val categoryScroll = MutableLiveData<Int>()
    private val itemScrollState = MutableLiveData<ItemScrollState>()
    private val actionButtonVisible = MutableLiveData<Boolean>()
    private val choiceDialogState = MutableLiveData<DialogState>()
    private val confirmationDialogState = MutableLiveData<DialogState>()
    private val restorationRequest = MutableLiveData<Boolean>()
    private val categories = MutableLiveData<List<CategoryViewItem>>(emptyList())
    private val loadingState = MutableLiveData<LoadState>()
    private val finishRequest = MutableLiveData<Intent>()
    private val editorSignal = Signal<EditorState>()
    private val categoryEvents = Signal<CategoryViewItem>()

    @JvmField
    val itemChangeSignal = Signal<ItemListChange>()

    @JvmField
    val cardRequestSignal = Signal<LandscapeViewItem>()

    private val options = Options()
    private val editor = LandscapeEditor()
    private val resultHandler = EditResultHandler()
    private val repository = CategoryRepository()
    /**
     * Once the image permission is granted, the gallery is asked for a picture (request 4);
     * onActivityResult turns that result into request 9.
     */
    private val galleryImporter = GalleryImporter { requestActivity(ActivityRequest(4)) }
    private val loadPermissionState = PermissionState(123, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
        "Access to storage is needed to load landscapes", object : PermissionCallback() {
            // Reloads on any result; grantResults isn't checked.
            override fun onResult(grantResults: IntArray) = reload()
        })
    /**
     * Main looper, so onLastCategoryBound's paging step runs on the UI thread after the current
     * pass.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var args = LandscapeArgs(null, null, false, false)
    /**
     * Every category from the repository; categories publishes only the first shown of them.
     */
    private var all: List<CategoryViewItem> = emptyList()
    /**
     * How many categories are published; it grows by PAGE, is saved by onSaveInstanceState and is
     * read back in init.
     */
    private var shown = PAGE
    /**
     * The category to scroll to once it is loaded; it is cleared only after it is found.
     */
    private var scrollTo: String? = null
    /**
     * Makes start run once per view model, so the forever observers aren't added twice.
     */
    private var started = false

    private val itemsObserver = Observer<List<CategoryViewItem>> { onCategoriesLoaded(it) }
    /**
     * Only a loading state is handled here; ERROR and DEFAULT are set when the items arrive.
     */
    private val stateObserver = Observer<CategoryState> { state ->
        if (state.loading) loadingState.value = LoadState.PROGRESS
    }

    fun getProgressState(): LiveData<ProgressState> = progressState
    fun getCategoriesRefresh(): LiveData<Boolean> = categoriesRefresh
    fun getCategoryState(): LiveData<CategoryState> = categoryState
    fun getPermissionRequest(): LiveData<PermissionState> = permissionRequest
    fun getActivityRequest(): LiveData<ActivityRequest> = activityRequest
    fun getToastMessage(): LiveData<ToastMessage> = toastMessage
    fun getCategoryScroll(): LiveData<Int> = categoryScroll
    fun getItemScrollState(): LiveData<ItemScrollState> = itemScrollState
    fun getActionButtonVisible(): LiveData<Boolean> = actionButtonVisible
    fun getChoiceDialogState(): LiveData<DialogState> = choiceDialogState
    fun getConfirmationDialogState(): LiveData<DialogState> = confirmationDialogState
    fun getRestorationRequest(): LiveData<Boolean> = restorationRequest
    fun getCategories(): LiveData<List<CategoryViewItem>> = categories
    fun getLoadingState(): LiveData<LoadState> = loadingState

    /**
     * The result to finish the organizer with: data is the picked landscape's id.
     */
    fun getFinishRequest(): LiveData<Intent> = finishRequest
    fun getEditorSignal(): Signal<EditorState> = editorSignal
    fun getCategoryEvents(): Signal<CategoryViewItem> = categoryEvents
    fun getOptions(): Options = options
    fun getEditor(): LandscapeEditor = editor
    fun getLoadPermissionState(): PermissionState = loadPermissionState
    fun getGalleryImporter(): GalleryImporter = galleryImporter

    fun init(arguments: Bundle?, savedState: Bundle?) {
        args = LandscapeArgs.fromBundle(arguments)
        options.isSelectMode = args.isSelectMode
        scrollTo = args.categoryId
        // A saved count of shown categories wins over PAGE.
        shown = savedState?.getInt("shownCategories", PAGE) ?: PAGE
        repository.start(args)
        editor.setResultHandler(resultHandler)
        editor.getState().add { state -> onEditorStateChanged(state) }
        editor.getSelection().add { confirmationDialogState.value = it }
        // A removal is applied to all before listeners hear of it, so the held list matches what
        // they show.
        editor.onListChange.add { change ->
            if (change.removed) all.firstOrNull { it.categoryId == change.categoryId }?.items?.removeAt(change.position)
            itemChangeSignal.dispatch(change)
        }
        // The editor's loading flag drives the progress state.
        editor.onLoadingChange.add { progressState.value = ProgressState(it) }
        editor.onNavigate.add { requestActivity(it) }
    }

    fun start() {
        if (started) return
        started = true
        repository.getItems().observeForever(itemsObserver)
        repository.getState().observeForever(stateObserver)
        // The stub row fills the list until the repository's first items arrive.
        val stub = CategoryViewItem("stub", "")
        stub.isStub = true
        categories.value = listOf(stub)
        categoriesRefresh.value = true
        repository.load()
    }

    fun dispose() {
        repository.getItems().removeObserver(itemsObserver)
        repository.getState().removeObserver(stateObserver)
        repository.dispose()
        editor.dispose()
        resultHandler.dispose()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onCleared() = dispose()

    /**
     * True while categories remain unpublished or while the repository reports an error.
     */
    fun canLoadMore(): Boolean = shown < all.size || repository.isError

    private fun onCategoriesLoaded(list: List<CategoryViewItem>) {
        all = list
        editor.setCategories(list.associateBy { it.categoryId })
        loadingState.value = if (repository.isError) LoadState.ERROR else LoadState.DEFAULT
        // If the category to scroll to lies past the shown ones, shown grows to include it: with
        // shown at 4 and the target at index 6, shown becomes 7.
        val first = all.indexOfFirst { it.categoryId == scrollTo }
        if (first >= shown) shown = first + 1
        publish()
        // A category not found (-1) leaves scrollTo set, so a later load can still scroll to it.
        if (first != -1) {
            scrollTo = null
            categoryScroll.value = first
        }
        // The first category holding a selected landscape; its row and item are scrolled to only
        // if that category is published.
        val position = all.indexOfFirst { category -> category.items.any { it.selected } }
        if (position in 0 until shown) {
            itemScrollState.value = ItemScrollState(position, all[position].items.indexOfFirst { it.selected })
        }
    }

    private fun publish() {
        categories.value = all.take(shown)
        categoriesRefresh.value = true
    }

    /**
     * The last shown row was bound: the next page comes once the list's layout is over.
     */
    fun onLastCategoryBound() {
        // Nothing to add once every category is shown.
        if (shown >= all.size) return
        // Posted so the list isn't changed during its own layout; several calls before it runs
        // each add one PAGE.
        handler.post {
            shown += PAGE
            publish()
        }
    }

    fun onRetryClick() = reload()

    private fun reload() {
        loadingState.value = LoadState.PROGRESS
        repository.load()
    }

    fun onItemClick(position: Int, item: LandscapeViewItem) {
        if (editor.isEditing()) {
            // In edit mode only taps within the edited category count; all others are ignored.
            if (item.category == editor.getState().value.categoryId) editor.onItemClick(position, item)
            return
        }
        if (options.isSelectMode) {
            select(item.landscapeId, null)
            return
        }
        val request = ActivityRequest(16)
        request.extras = LandscapeCardFragment.createArgs(args.locationName ?: "", args.isGeoLocation, item)
        requestActivity(request)
    }

    fun onItemLongClick(position: Int, item: LandscapeViewItem): Boolean {
        // Only a favourite starts edit mode, and only when not already editing; false leaves the
        // long press to others.
        if (!item.favorite || editor.isEditing()) return false
        editor.startEditMode(position, item)
        return true
    }

    private fun select(landscapeId: String, extras: Bundle?) {
        // Each pick is recorded among the recent landscapes before the result is set.
        RecentLandscapes.add(landscapeId)
        val result = Intent().setData(Uri.parse(landscapeId))
        if (extras != null) result.putExtras(extras)
        finishRequest.value = result
    }

    private fun onEditorStateChanged(state: EditorState) {
        // A state without a category falls back to "author". Entering edit mode unlocks the
        // category; leaving it locks the category when it has items, as after dismiss's
        // EditorState(false, null).
        val category = all.firstOrNull { it.categoryId == (state.categoryId ?: "author") }
        if (category != null) {
            category.locked = !state.editing && category.items.isNotEmpty()
            categoryEvents.dispatch(category)
        }
        editorSignal.dispatch(state)
    }

    fun onBackPressed(): Boolean {
        if (!editor.isEditing()) return false
        editor.dismiss()
        return true
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Editor results (5, 7 and 8) end here: a successful local landscape is added to the
        // user's ones, and the list reloads whatever the outcome.
        if (resultHandler.handle(requestCode, resultCode, data)) {
            val id = data?.data?.toString()
            if (resultCode == Activity.RESULT_OK && id != null && LandscapeInfo.isLocal(id)) AuthorLandscapes.add(id)
            reload()
            return
        }
        when (requestCode) {
            // For the card, RESULT_OK picks the landscape in data along with the card's extras; 11
            // (deleted) and 12 (edited) reload the list.
            16 -> when (resultCode) {
                Activity.RESULT_OK -> data?.data?.let { select(it.toString(), data.extras) }
                11, 12 -> reload()
            }
            // A picture picked from the gallery goes on as request 9 with its uri.
            4 -> if (resultCode == Activity.RESULT_OK && data?.data != null) {
                val request = ActivityRequest(9)
                request.uri = data.data
                requestActivity(request)
            }
            // The made landscape's id joins the user's landscapes and the list reloads; any other
            // result does nothing.
            9 -> {
                val id = data?.data?.toString()
                if (resultCode == Activity.RESULT_OK && id != null) {
                    AuthorLandscapes.add(id)
                    reload()
                }
            }
        }
    }

    private fun requestActivity(request: ActivityRequest) {
        activityRequest.value = request
    }

    fun onActivityRequestHandled(event: ActivityRequest) {
        handledRequest = event
    }

    fun onAddClick() {
        permissionRequest.value = galleryImporter.getImportPermissionState()
    }

    /**
     * Takes the same path as onAddClick: the gallery permission first.
     */
    fun onCreateLinkClick() = onAddClick()

    fun onEditClick() {
        // Edit mode from here always edits the author category.
        editor.getState().value = EditorState(true, "author")
    }

    fun onRestoreUserItems() {
        restorationRequest.value = true
    }

    fun onRestoreFinished() {
        // The flag is reset before the toast and the reload.
        restorationRequest.value = false
        toastMessage.value = ToastMessage(Localization.translate("Done"), Toast.LENGTH_SHORT)
        reload()
    }

    fun onConfirmationAccepted() {
        // The question closes before the delete starts.
        confirmationDialogState.value = DialogState(false)
        editor.onDeleteConfirmed()
    }

    fun onCategoryMoreClick(category: CategoryViewItem) {
        categoryScroll.value = all.indexOf(category)
    }

    fun onProgressCancel() {
        progressState.value = ProgressState(false)
    }

    fun onItemListDragStarted() {
        actionButtonVisible.value = false
    }

    fun onCategoriesDragStarted() {
        actionButtonVisible.value = false
    }

    fun onConfigurationChanged() {
        categoriesRefresh.value = true
    }

    fun onSaveInstanceState(outState: Bundle) {
        // init reads this back from savedState.
        outState.putInt("shownCategories", shown)
    }

    fun onThumbnailsCleared() {
    }

    fun onTestButtonClick() {
    }

    fun onFragmentHidden() {
    }

    fun onFragmentShown() {
    }

    fun onResume() {
    }

    companion object {
        /**
         * How many categories each paging step adds, and how many are shown at first.
         */
        const val PAGE = 4
    }
}
