/*
 * Shows one landscape's card screen as a RecyclerView built from a ConcatAdapter of header,
 * comments and footer adapters, backed by tagged child fragments for reply, comments, comment
 * editing, server info and the portrait card preview. Most wiring happens each time the header row
 * is bound: toolbar, card or thumbnail, login buttons, comment view-model hooks, manifest info and
 * the location binding property. User actions such as open, unlock, share, edit, delete and
 * properties end in finishWithCode. That method returns the fragment arguments plus extras as the
 * activity result and finishes the activity. Sharing may first wait for card loading and then
 * manifest loading, tracked by isSharePending.
 */
package yo.host.ui.landscape.card

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import core.android.DeviceInfo
import lib.core.AppLog as Logger
import lib.android.geom.Size
import lib.android.ui.util.FragmentUtil
import lib.android.ui.util.view.TextViewUtil
import lib.android.ui.util.view.ViewUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Listeners
import rs.lib.mp.locale.Localization
import yo.app.R
import app.ui.BaseFragment
import yo.comments.CommentEditFragment
import yo.comments.CommentsAdapter
import yo.comments.CommentsAdapterItem
import yo.comments.CommentsFragment
import yo.comments.ReplyFragment
import app.comments.CommentItem
import app.comments.CommentsViewModel
import app.comments.SignInViewModel
import yo.host.AppHost
import yo.host.ui.landscape.controller.BindingState
import yo.host.ui.landscape.controller.EditResultHandler
import yo.host.ui.landscape.dialog.BindingDialogBuilder
import yo.host.ui.landscape.choice.ChoiceAdapter as BindingItemsAdapter
import yo.host.ui.landscape.dialog.UnlockDialogBuilder
import yo.host.ui.landscape.organizer.model.ActivityRequest
import yo.host.ui.landscape.organizer.model.DialogState
import yo.host.ui.landscape.model.state.binding.BindingPropertyState
import yo.host.ui.landscape.repository.AuthorLandscapes
import yo.host.ui.landscape.repository.LandscapeItemFactory
import yo.host.ui.landscape.repository.RecentLandscapes
import yo.host.ui.landscape.common.size.ThumbnailSizeCalculator
import yo.host.ui.landscape.util.ShareUtil
import yo.host.ui.landscape.util.loader.ThumbnailLoader
import yo.host.ui.landscape.view.LandscapeViewItem
import yo.host.view.dialog.TextInputDialog
import yo.lib.android.view.BottomPaddingDecoration
import yo.lib.android.view.PropertyView
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask
import yo.lib.gl.stage.landscape.LandscapeViewInfo
import yo.valdero.activity.ValdeRoActivity
import yo.valdero.core.PhotoLoader
import yo.valdero.ui.view.ProgressView

/**
 * This is a main fragment with landscape card info on it.
 */
class LandscapeCardFragment : BaseFragment() {
    companion object {
        private const val TAG = "LandscapeCardFragment"

        /**
         * Builds the argument Bundle that the lazy properties, onCreate and commentHexArg read
         * back, so these keys must match those reads. finishWithCode also copies every one of
         * these arguments into the result intent.
         */
        fun createArgs(
            locationName: String,
            isGeoLocation: Boolean,
            landscapeItem: Parcelable,
            bindingType: Int = 1,
            commentHex: String? = null
        ) = Bundle().apply {
            putString("locationName", locationName)
            putBoolean("isGeoLocation", isGeoLocation)
            putInt("bindingType", bindingType)
            putParcelable("item", landscapeItem)
            putString("commentHex", commentHex)
        }

    }

    /**
     * Status bar color captured by setupToolbar before portrait mode paints the bar black, and put
     * back when the fragment is hidden. It stays 0 when setupToolbar never saved a color
     * (landscape, or API below 21).
     */
    private var statusBarColorSaved = 0

    /**
     * The last view bound by the header adapter. It is null until the first onHeaderViewBound, so
     * header lookups return null or fail their checkNotNull before then.
     */
    private var headerView: View? = null
    private lateinit var toolbar: Toolbar
    private lateinit var rootView: ViewGroup
    /**
     * The open unlock dialog. While it is non-null, onUnlockClicked refuses a second one; the
     * dialog's close signal and onDestroyView clear it.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * True while a share waits for card loading or manifest loading. startShare,
     * onCardLoadingFinished and the manifest-finish listener in shareAfterManifestLoad clear it.
     */
    private var isSharePending = false

    private lateinit var shareController: LandscapeCardShareController

    private lateinit var signInViewModel: SignInViewModel

    /**
     * Common view model belonging to the activity.
     */
    private lateinit var cardViewModel: CardViewModel
    /**
     * Like the other view models here it comes from ViewModelProvider(activity), so every fragment
     * of the same activity that asks for this class gets the same instance.
     */
    private lateinit var commentsViewModel: CommentsViewModel

    /**
     * Only set in landscape orientation. updateThumbnail replaces it and onDestroyView disposes
     * it.
     */
    private var thumbnailLoader: ThumbnailLoader? = null
    /**
     * Kept so later DialogState events can move its selection in place or dismiss it; its dismiss
     * listener sets it back to null.
     */
    private var bindingDialog: androidx.appcompat.app.AlertDialog? = null
    private lateinit var bindingProperty: PropertyView
    private lateinit var landscapeItem: LandscapeViewItem
    /**
     * Set once an edit result arrives. It makes back press finish with code 12 and makes
     * openLandscape add "edited" to the result.
     */
    private var isEdited = false
    /**
     * At most one manifest load runs at a time: startManifestLoad checks this is null and the
     * finish listener resets it. The field therefore doubles as an "in progress" flag for
     * loadManifestInfo and shareAfterManifestLoad.
     */
    private var manifestLoadTask: LandscapeManifestLoadTask? = null

    private val editResultHandler = EditResultHandler()

    private val bindingState = BindingState()

    /**
     * checkNotNull here only fails when the fragment has no arguments. A missing key yields
     * getBoolean's default false (and getInt's 0 below), while a missing locationName string is
     * null and does fail.
     */
    private val isGeoLocation: Boolean by lazy {
        checkNotNull(arguments?.getBoolean("isGeoLocation"))
    }
    private val locationName: String by lazy {
        checkNotNull(arguments?.getString("locationName"))
    }
    private val bindingType: Int by lazy {
        checkNotNull(arguments?.getInt("bindingType"))
    }
    private val bindingBackgroundColor = Color.BLACK
    /**
     * 1.5 times the size from ThumbnailSizeCalculator, truncated; a calculated 200 gives 300
     * pixels. The first read needs the activity attached. Landscape layout uses it for the
     * thumbnail square, the author width limit and, doubled, the open button width.
     */
    private val thumbnailSize: Int by lazy {
        (ThumbnailSizeCalculator.calculate(checkNotNull(activity)) * 1.5f).toInt()
    }

    init {
        // Set in the initializer so the tag is in place before any lifecycle callback runs.
        setLogTag(TAG)
    }

    /**
     * On any comment list update on non-TV devices, attaches and shows the comment editor if its
     * container is currently hidden.
     */
    private val commentsObserver = Observer<List<CommentItem>> {
        if (!DeviceInfo.isTv && !ViewUtil.isVisible(commentEditContainer())) {
            showCommentEdit()
        }
    }
    /**
     * Shows exactly one of the two buttons: logout when signed in, login otherwise.
     */
    private val signedInObserver = Observer<Boolean> { visible ->
        ViewUtil.setVisible(logoutButton, visible)
        ViewUtil.setVisible(loginButton, !visible)
    }
    /**
     * A true value shows the blocking "Please wait..." overlay and a false value hides it.
     */
    private val progressObserver = Observer<Boolean> { show ->
        if (show) {
            showProgress()
        } else {
            hideProgress()
        }
    }
    /**
     * Only attachCardFragment registers it on the shared cardViewModel, which happens in portrait
     * only. updateCard removes it before re-adding, so rebinding does not stack copies.
     */
    private val loadingObserver = Listeners.create<Boolean> { isLoading ->
        onCardLoading(checkNotNull(isLoading))
    }
    /**
     * A null result, or a result whose value is null, counts as a failed load.
     */
    private val cardLoadObserver = Listeners.create<CardLoadResult> { cardLoadResult ->
        onCardLoadingFinished(cardLoadResult?.value != null)
    }
    /**
     * Goes through onOpenClick, so a premium landscape on a free license shows the unlock dialog
     * instead of opening.
     */
    private val bindingClickListener = View.OnClickListener {
        onOpenClick()
    }
    /**
     * Registered on bindingState in onCreate. It needs bindingProperty assigned, which happens
     * before startBindingState in onHeaderViewBound.
     */
    private val bindingPropertyListener = object : EventListener<BindingPropertyState> {
        override fun onEvent(value: BindingPropertyState?) {
            changeBindingState(checkNotNull(value))
        }
    }
    /**
     * Registered on bindingState in onCreate; every DialogState event is routed to
     * showBindingDialog.
     */
    private val bindingDialogListener = object : EventListener<DialogState> {
        override fun onEvent(value: DialogState?) {
            showBindingDialog(checkNotNull(value))
        }
    }

    /**
     * An edit takes priority and finishes with code 12. A new item with a changed binding sets
     * RESULT_OK and finishes the activity, yet still falls through to the base handling, which
     * decides the return value.
     */
    override fun doBackPressed(): Boolean {
        if (isEdited) {
            finishWithCode(12)
            return true
        }
        if (landscapeItem.isNew && bindingState.isChanged) {
            finishWithCode(Activity.RESULT_OK)
        }
        return super.doBackPressed()
    }

    /**
     * Runs on every view creation. ReplyFragment is added with commitNow so replyFragment() finds
     * it by tag at once, for example from onRecyclerTouch.
     */
    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Logger.log(TAG, "doCreateView: isPortrait=$isPortrait")
        val view = inflater.inflate(R.layout.landscape_card_fragment, container, false)
        rootView = view as ViewGroup
        val activity = checkNotNull(activity) as AppCompatActivity
        val commentFragment = ReplyFragment()
        val fragmentHost = rootView.findViewById<ViewGroup>(R.id.send_fragment)
        childFragmentManager.beginTransaction().add(commentFragment, "ReplyFragment").commitNow()
        // Hands the reply fragment the send_fragment container to render into.
        commentFragment.attach(fragmentHost)

        shareController = LandscapeCardShareController(activity)
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
		recyclerView.addItemDecoration(BottomPaddingDecoration(activity))
		// Collapses an expanded reply panel when the user lifts a finger on the list.
		recyclerView.setOnTouchListener { _, event -> onRecyclerTouch(event) }

        // With SHARED_STABLE_IDS, ConcatAdapter expects each child adapter to report stable ids,
        // hence setHasStableIds on the header and footer adapters.
        val concatConfig = ConcatAdapter.Config.Builder()
            .setStableIdMode(ConcatAdapter.Config.StableIdMode.SHARED_STABLE_IDS)
            .build()
        val concatAdapter = ConcatAdapter(concatConfig)
        // The adapter order header (0), comments (1), footer (2) is what headerAdapter,
        // commentsAdapter and footerAdapter rely on when they index concatAdapter().adapters.
        concatAdapter.addAdapter(createHeaderAdapter())

        concatAdapter.addAdapter(CommentsAdapter())
        val footerViewAdapter = FooterViewAdapter()
        footerViewAdapter.setHasStableIds(true)
        // The footer's retry button asks the comments view model to retry.
        footerViewAdapter.setRetryListener(object : FooterViewHolder.Listener {
            override fun onRetry() {
                commentsViewModel.retry()
            }
        })
        concatAdapter.addAdapter(footerViewAdapter)
        recyclerView.adapter = concatAdapter

        return rootView
    }

    /**
     * cardViewModel belongs to the activity, so its listeners are cleared here rather than left
     * pointing at a destroyed fragment.
     */
    override fun doDestroy() {
        editResultHandler.dispose()
        cardViewModel.loadingState.removeAll()
        cardViewModel.loadResult.removeAll()
        bindingState.dispose()
        super.doDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The edit handler gets the first chance at every result and, when it returns true, the
        // base class never sees it. Share results with code 11 fall through to super.
        if (editResultHandler.handle(requestCode, resultCode, data)) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Asks the header adapter to refresh, so the header is drawn for the new orientation that
     * isPortrait now reads.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Logger.log(TAG, "onConfigurationChanged: isPortrait=$isPortrait")
        headerAdapter().notifyChanged()
    }

    /**
     * Runs before the view exists. It resolves the item's info, registers binding listeners,
     * creates child fragments on a fresh start only, and fetches the view models.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

		val item = checkNotNull(arguments?.getParcelable<LandscapeViewItem>("item"))
        // Replaces the parceled info with the collection entry, which may be null. landscapeInfo()
        // and the share path check it with checkNotNull.
        item.info = LandscapeInfoCollection.get(item.landscapeId)
        landscapeItem = item

        bindingState.onPropertyChange.add(bindingPropertyListener)
        bindingState.onDialogChange.add(bindingDialogListener)

        // On a restore the fragment manager brings back the child fragments under the same tags,
        // so they are only added on a fresh start.
        if (savedInstanceState == null) {
            val serverInfo = ServerInfoFragment.newInstance(landscapeItem)
            childFragmentManager.beginTransaction()
                .add(serverInfo, "ServerInfoFragment")
                .commitNow()

            val commentsFragment = CommentsFragment.newInstance(landscapeItem.id, commentHexArg())
            childFragmentManager.beginTransaction()
                .add(commentsFragment, "CommentsFragment")
                .commitNow()
            // Forwards comment loading status to the footer adapter (index 2) so it can show
            // progress or retry.
            commentsFragment.onStatusChanged = { status -> footerAdapter().setStatus(status) }

            val commentEditFragment = CommentEditFragment()
            childFragmentManager.beginTransaction()
                .add(commentEditFragment, "CommentEditFragment")
                .commitNow()
        }

        val activity = checkNotNull(activity)
        commentsViewModel = ViewModelProvider(activity).get(CommentsViewModel::class.java)
        cardViewModel = ViewModelProvider(activity).get(CardViewModel::class.java)
        signInViewModel = ViewModelProvider(activity).get(SignInViewModel::class.java)
        Logger.log(TAG, "onCreate: $landscapeItem")

        setOptionsMenuEnabled(true)
        // Turns the edit handler's open requests into activity starts; see onOpenActivityRequest.
        editResultHandler.onOpenRequest.add(Listeners.create<ActivityRequest> { request ->
            onOpenActivityRequest(checkNotNull(request))
        })
        // When the edited id differs from this card's landscapeId, the screen finishes with 12.
        // Otherwise it rebuilds the item as category "author" from the refreshed collection entry,
        // then redraws the card fragment in portrait or the thumbnail in landscape, and the header
        // info.
        editResultHandler.onLandscapeEdited.add(Listeners.create<String> { landscapeId ->
            isEdited = true
            if (landscapeItem.landscapeId != landscapeId) {
                finishWithCode(12)
            } else {
                checkNotNull(landscapeId)
                val photoLoader = PhotoLoader(activity)
                val info = checkNotNull(LandscapeInfoCollection.get(landscapeId))
                landscapeItem = LandscapeItemFactory.create("author", info, photoLoader)
                if (isPortrait) {
                    cardFragment().update()
                } else {
                    updateThumbnail()
                }
                updateHeaderInfo(landscapeInfo())
            }
        })
    }

    /**
     * TV gets no menu. Visibility follows category: "author" shows edit, share, delete and
     * properties; "recent" shows share and delete; any other category shows share only.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (DeviceInfo.isTv) {
            return
        }
        inflater.inflate(R.menu.landscape_card_menu, menu)

        val category = landscapeItem.category
		val isAuthor = "author" == category
        val isRecent = "recent" == category

        val editItem = menu.findItem(R.id.action_edit)
        editItem!!.title = Localization.get("Edit")
        editItem.isVisible = isAuthor

        val shareItem = menu.findItem(R.id.action_share)
        shareItem!!.title = Localization.get("Share")
        shareItem.isVisible = true
        val deleteItem = menu.findItem(R.id.action_delete)
        deleteItem!!.title = Localization.get("Delete")
        deleteItem.isVisible = isRecent || isAuthor
        val propsItem = menu.findItem(R.id.action_props)
        propsItem!!.title = Localization.get("Properties")
        propsItem.isVisible = isAuthor
        applyToolbarColors()
    }

    /**
     * Clears the manifest task's finish listeners before cancelling it, so neither
     * updateHeaderInfo nor the pending share runs against the destroyed view.
     */
    override fun onDestroyView() {
        alertDialog?.let {
            it.dismiss()
            alertDialog = null
        }

        bindingState.dispose()
        shareController.clearCallbacks()

        manifestLoadTask?.let {
            it.onFinishSignal.clear()
            it.cancel()
            manifestLoadTask = null
        }

        thumbnailLoader?.let {
            it.dispose()
            thumbnailLoader = null
        }

        super.onDestroyView()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onHiddenChanged(hidden: Boolean) {
        val activity = checkNotNull(activity)
        val portrait = isPortrait
        if (hidden) {
            if (Build.VERSION.SDK_INT >= 21) {
                val window = activity.window
                window.statusBarColor = statusBarColorSaved
            }
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else if (portrait && Build.VERSION.SDK_INT >= 21) {
            val window = activity.window
            window.statusBarColor = bindingBackgroundColor
        }
    }

    /**
     * Returns true for the four handled items, after dispatching each to its action.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.action_delete -> showDeleteDialog()
            R.id.action_edit -> requestEdit()
            R.id.action_props -> requestProperties()
            R.id.action_share -> onShareClick()
            else -> return super.onOptionsItemSelected(menuItem)
        }
        return true
    }

    /**
     * Refreshes the open button's label and icon from the current license on every start. The
     * button lookup does nothing before the header is bound.
     */
    override fun onStart() {
        updateOpenButton()
        super.onStart()
    }

    /**
     * Forced-portrait devices and TV always count as portrait, so they always get the card
     * fragment layout instead of the thumbnail.
     */
    private val isPortrait: Boolean
        get() {
            if (DeviceInfo.isPortraitForced || DeviceInfo.isTv) {
                return true
            }
            return resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        }

    /**
     * Nullable, so updateThumbnail returns quietly when the bound header has no thumbnail view.
     * thumbnailContainer itself still requires a bound header.
     */
    private fun thumbnailView(): ImageView? {
        return thumbnailContainer().findViewById<ImageView?>(R.id.thumbnail)
    }

    private fun thumbnailContainer(): View {
        return checkNotNull(headerView?.findViewById<View>(R.id.thumbnail_container))
    }

    /**
     * A successful delete finishes with result code 11; a failure only hides the overlay and shows
     * a toast.
     */
    private fun onDeleteFinished(success: Boolean) {
        hideProgress()
        if (success) {
            finishWithCode(11)
        } else {
            Toast.makeText(activity, Localization.get("Error"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Consumes only the ACTION_UP that collapses an expanded reply panel; every other touch
     * reaches the list.
     */
    private fun onRecyclerTouch(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && replyFragment().isExpanded()) {
            replyFragment().collapse()
            return true
        }
        return false
    }

    private fun hideProgress() {
        ViewUtil.setVisible(progressView, false)
    }

    /**
     * The fields must be set before start(), which is what begins emitting property and dialog
     * events.
     */
    private fun startBindingState() {
        bindingState.isGeoLocation = isGeoLocation
        bindingState.locationName = locationName
        bindingState.setBindingType(bindingType)
        bindingState.start()
    }

    /**
     * Used only for geo locations; a click hands control to bindingState, which answers through
     * bindingDialogListener.
     */
    private fun setupBindingProperty() {
        val padding = resources.getDimensionPixelSize(R.dimen.base_content_margin)
        bindingProperty.setTopBottomPadding(padding)
        bindingProperty.setTitle(Localization.get("Where to show the landscape?"))
        bindingProperty.setOnClickListener { bindingState.onPropertyClick() }
    }

    /**
     * Detaches the card observers and disposes the old thumbnail loader first, so a rebound header
     * starts clean. Then it builds either the portrait card fragment or the landscape thumbnail.
     */
    private fun updateCard(view: View) {
        cardViewModel.loadingState.remove(loadingObserver)
        cardViewModel.loadResult.remove(cardLoadObserver)
        thumbnailLoader?.dispose()
        if (isPortrait) {
            attachCardFragment(view as ViewGroup)
        } else {
            updateThumbnail()
        }
    }

    /**
     * Replaces any previous CardFragment. commitNow lets cardFragment() find the new one by tag
     * straight away. The card layout is inflated into the card_fragment container, and clicks on
     * the whole header open the landscape.
     */
    private fun attachCardFragment(group: ViewGroup) {
        FragmentUtil.removeFragment(childFragmentManager, "CardFragment")
        val cardFragment = CardFragment.newInstance(landscapeItem)
        childFragmentManager.beginTransaction().add(cardFragment, "CardFragment").commitNow()
        val view = ViewUtil.getLayoutInflater(group).inflate(R.layout.card_fragment_layout, group, false)
        group.findViewById<ViewGroup>(R.id.card_fragment).addView(view)
        group.setOnClickListener { onOpenClick() }
        cardFragment.attach(view)
        cardViewModel.loadingState.add(loadingObserver)
        cardViewModel.loadResult.add(cardLoadObserver)
    }

    /**
     * The comment editor container is shown or hidden whenever the reply panel expands or
     * collapses.
     */
    private fun setupReply() {
        replyFragment().onExpandedChanged = { expanded ->
            ViewUtil.showOrHide(commentEditContainer(), expanded)
        }
        commentsFragment().attachAdapter(commentsAdapter())
    }

    private fun setupComments() {
        // With comments disabled, neither the reply hook nor the comments adapter is attached.
        if (landscapeItem.isCommentsEnabled()) {
            setupReply()
        }
    }

    /**
     * Only remote or native landscape ids get the server info panel; any other id returns before
     * inflating. The root view is passed as parent only for layout parameters, not attached.
     */
    private fun attachServerInfo(view: View) {
        val landscapeId = landscapeItem.landscapeId
        if (!LandscapeInfo.isRemote(landscapeId) && !LandscapeInfo.isNative(landscapeId)) {
            return
        }
        val inflater = ViewUtil.getLayoutInflater(view)
        val serverInfoView = inflater.inflate(
            R.layout.landscape_card_server_info_fragment,
            getView() as ViewGroup,
            false
        ) as ViewGroup
        view.findViewById<ViewGroup>(R.id.server_info_fragment).addView(serverInfoView)
        serverInfoFragment().attach(serverInfoView)
    }

    /**
     * Native landscapes read info straight from the collection and leave the header unchanged when
     * there is none. Every other id loads the manifest, which refreshes the header on success.
     */
    private fun loadManifestInfo() {
        if (!LandscapeInfo.isNative(landscapeItem.landscapeId)) {
            // a rebound header (comments arriving, a configuration change) waits for the running load
            if (manifestLoadTask == null) startManifestLoad()
        } else {
            val info = LandscapeInfoCollection.get(landscapeItem.landscapeId)
            if (info != null) {
                updateHeaderInfo(info)
            }
        }
    }

    /**
     * Returns the task so shareAfterManifestLoad can add its own finish listener. A failed load
     * leaves the header untouched.
     */
    private fun startManifestLoad(): LandscapeManifestLoadTask {
        check(manifestLoadTask == null) { "Manifest load task already created" }
        val task = LandscapeManifestLoadTask(landscapeItem.landscapeId)
        task.onFinishSignal.addOnce(Listeners.create<Event> {
            manifestLoadTask = null
            if (task.isSuccess) {
                updateHeaderInfo(landscapeInfo())
            }
        })
        manifestLoadTask = task
        task.start()
        return task
    }

    /**
     * Sizes the image view as a square of thumbnailSize and limits the author text to the same
     * width minus two margins. For example, 300 with a 16-pixel margin gives a maximum width of
     * 268. The loaded bitmap is set on the view.
     */
    private fun updateThumbnail() {
        val view = thumbnailView() ?: return
        thumbnailLoader?.dispose()
        authorView()?.maxWidth = thumbnailSize - resources.getDimensionPixelSize(R.dimen.base_content_margin) * 2
        val layoutParams = view.layoutParams
        layoutParams.width = thumbnailSize
        layoutParams.height = thumbnailSize
        view.layoutParams = layoutParams
        val onLoaded = Listeners.create<Bitmap> { bitmap -> view.setImageBitmap(bitmap) }
        val loader = ThumbnailLoader(checkNotNull(activity))
        loader.setSize(Size(thumbnailSize.toFloat(), thumbnailSize.toFloat()))
        loader.onLoaded.add(onLoaded)
        loader.load(landscapeItem)
        thumbnailLoader = loader
        thumbnailContainer().setOnClickListener { onOpenClick() }
    }

    private fun shareAfterManifestLoad() {
        // Reuses a running load or starts one, so a share never triggers a second manifest load.
        val task = manifestLoadTask ?: startManifestLoad()
        task.onFinishSignal.addOnce(Listeners.create<Event> {
            // Callers set isSharePending before getting here, so the check expects that the share
            // is still pending when the manifest finishes.
            check(isSharePending)
            isSharePending = false
            if (task.isSuccess) {
                startShare()
            } else {
                showError()
            }
        })
    }

    /**
     * While a share waits, the progress overlay follows the card's loading state.
     */
    private fun onCardLoading(loading: Boolean) {
        Logger.log(TAG, "onCardLoading: loading=$loading isSharePending=$isSharePending")
        if (isSharePending) {
            ViewUtil.setVisible(progressView, loading)
            return
        }
        isSharePending = false
    }

    /**
     * With a pending share, a loaded card that lacks a manifest hands over to
     * shareAfterManifestLoad and keeps the flag set by returning early. A loaded card with a
     * manifest shares now, and a failed load shows an error. Without a pending share it only
     * clears the flag.
     */
    private fun onCardLoadingFinished(loaded: Boolean) {
        Logger.log(TAG, "onCardLoadingFinished: loaded=$loaded isSharePending=$isSharePending")
        if (isSharePending) {
            if (loaded) {
                val info = checkNotNull(landscapeItem.info)
                if (!info.hasManifest()) {
                    shareAfterManifestLoad()
                    return
                }
                startShare()
            } else {
                showError()
            }
        }
        isSharePending = false
    }

    /**
     * Only "Yes" deletes; "No" just closes the dialog.
     */
    private fun showDeleteDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(Localization.format("Delete landscape \"{0}\"?", landscapeItem.title))
        builder.setPositiveButton(Localization.get("Yes")) { _, _ -> deleteLandscape() }
        builder.setNegativeButton(Localization.get("No")) { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

    /**
     * Only "recent" and "author" items can be removed, matching the categories for which the menu
     * shows delete; any other category throws.
     */
    private fun deleteLandscape() {
        showProgress()
        when (landscapeItem.category) {
            "recent" -> RecentLandscapes.remove(landscapeItem) { success -> onDeleteFinished(success) }
            "author" -> AuthorLandscapes.remove(landscapeItem) { success -> onDeleteFinished(success) }
            else -> throw IllegalStateException("Not implemented")
        }
    }

    private fun requestEdit() {
        editResultHandler.edit(landscapeItem)
    }

    /**
     * Runs every time the header row is bound, not once. headerView is stored first because the
     * lookups below go through it. bindingProperty must be assigned before startBindingState,
     * whose events call changeBindingState.
     */
    private fun onHeaderViewBound(view: View) {
        Logger.log(TAG, "onHeaderViewBound: isHidden=$isHidden, isVisible=$isVisible")
        headerView = view
        setupToolbar()
        updateCard(view)
        updateTitle()
        updateOpenButton()
        // Both button labels and click actions are set on every bind, because the bound view may
        // be a new one.
        logoutButton.text = Localization.get("Logout")
        logoutButton.setOnClickListener { commentsViewModel.logout() }
        loginButton.text = Localization.get("Login")
        loginButton.setOnClickListener { signInViewModel.signIn() }
        // Both buttons start hidden until signedIn is delivered to signedInObserver.
        ViewUtil.setVisible(loginButton, false)
        ViewUtil.setVisible(logoutButton, false)
        // When the comments view model needs a user name, it shows a text input prefilled with
        // initialValue and reports either the entered name or a cancel.
        commentsViewModel.onNameRequest = { initialValue: String ->
            val dialog = TextInputDialog(checkNotNull(activity))
            dialog.onCancel = { commentsViewModel.onNameCancel() }
            dialog.onResult = { name: String -> commentsViewModel.onNameEntered(name) }
            dialog.create(Localization.get("Enter your name"), Localization.get("Name"), initialValue).show()
        }
        // observe() ignores an observer it has already, so a rebound header would not hear the value
        commentsViewModel.signedIn.removeObserver(signedInObserver)
        commentsViewModel.signedIn.observe(viewLifecycleOwner, signedInObserver)
        commentsViewModel.showProgress.observe(this, progressObserver)
        // Scroll requests from the comments view model go through the waiting variant, because the
        // target row may not be laid out yet.
        commentsViewModel.onScrollToItem = { position: Int, callback: () -> Unit ->
            scrollItemToTheBottomWhenReady(position, callback)
        }
        // TV always hides the comment editor. Other devices show it now if comments have already
        // loaded.
        if (!DeviceInfo.isTv) {
            if (commentsViewModel.comments.value != null) {
                showCommentEdit()
            }
        } else {
            ViewUtil.setVisible(commentEditContainer(), false)
        }
        commentsViewModel.comments.observe(this, commentsObserver)
        // Keeps logout disabled while a sign-in is in progress.
        signInViewModel.onProgress = { inProgress: Boolean ->
            logoutButton.isEnabled = !inProgress
        }
        loadManifestInfo()
        bindingProperty = view.findViewById(R.id.landscape_binding)
        if (isGeoLocation) {
            setupBindingProperty()
            startBindingState()
        }
        attachServerInfo(view)
        setupComments()
    }

    /**
     * A free license plus a premium landscape shows the unlock dialog; anything else opens the
     * landscape directly.
     */
    private fun onOpenClick() {
        if (AppHost.getInstance().model.licenseManager.isFree && landscapeItem.isPremium) {
            onUnlockClicked()
            return
        }
        openLandscape()
    }

    private fun requestProperties() {
        editResultHandler.openProperties(landscapeItem)
    }

    /**
     * Only one share may be pending at a time: a repeated request is ignored.
     */
    private fun onShareClick() {
        if (isSharePending) {
            return
        }
        val activity = checkNotNull(activity)
        val landscapeId = landscapeItem.landscapeId
        // Content-URL and local landscapes share through a chooser at once with code 11. Other ids
        // share only after their card data and manifest are loaded.
        if (LandscapeInfo.isContentUrl(landscapeId) || LandscapeInfo.isLocal(landscapeId)) {
            startActivityForResult(ShareUtil.createChooser(ShareUtil.createShareIntent(activity, landscapeInfo())), 11)
        } else {
            Logger.log(
                TAG,
                "onShareClick: isLoading=${cardViewModel.loadingState.value} isLoaded=${cardViewModel.loadResult.value}"
            )
            // Still loading means wait. No loaded value means start a load and wait. Loaded
            // without a manifest means wait for the manifest. Otherwise the flag stays false and
            // the share starts below.
            if (cardViewModel.loadingState.value) {
                isSharePending = true
            } else {
                val loadResult = cardViewModel.loadResult.value
                if (loadResult?.value == null) {
                    isSharePending = true
                    cardViewModel.load(landscapeItem)
                } else {
                    val info = checkNotNull(landscapeItem.info)
                    if (!info.hasManifest()) {
                        isSharePending = true
                        shareAfterManifestLoad()
                    }
                }
            }
            if (isSharePending) {
                ViewUtil.setVisible(progressView, true)
                return
            }
            startShare()
        }
    }

    private fun onUnlockClicked() {
        Logger.log(TAG, "onUnlockClicked")
        if (alertDialog != null) {
            Logger.log(TAG, "onUnlockClicked: dialog is still visible")
            return
        }
        // onClose clears the field so a later click can open a new dialog, while onDone only
        // dismisses the current one.
        val activity = activity!!
        val unlockDialog = UnlockDialogBuilder(activity)
        unlockDialog.onClose.addOnce(Listeners.create<Any> { alertDialog = null })
        unlockDialog.onDone.addOnce(Listeners.create<Any> { alertDialog?.dismiss() })
        val dialog = unlockDialog.create(landscapeItem.landscapeId)
        dialog.show()
        alertDialog = dialog
    }

    /**
     * Finishes with RESULT_OK and the landscape id parsed as the intent data URI; "edited" is
     * added only after an edit.
     */
    private fun openLandscape() {
        val result = Bundle()
        if (isEdited) {
            result.putBoolean("edited", true)
        }
        finishWithCode(Activity.RESULT_OK, result, Uri.parse(landscapeItem.landscapeId))
    }

    private fun onOpenActivityRequest(request: ActivityRequest) {
        val intent: Intent
        // Only request codes 5 and 7 open ValdeRoActivity. Any other request is ignored.
        when (request.requestCode) {
            5 -> {
                intent = Intent(activity, ValdeRoActivity::class.java)
                intent.action = "yo.valdero.activity.ACTION_OPEN_PROPERTIES"
            }
            7 -> {
                intent = Intent(activity, ValdeRoActivity::class.java)
                intent.action = "yo.valdero.activity.ACTION_OPEN_LANDSCAPE"
            }
            else -> return
        }
        // The result comes back to onActivityResult under the same request code, where
        // editResultHandler handles it.
        intent.data = request.uri
        startActivityForResult(intent, request.requestCode)
    }

    private fun createHeaderAdapter(): HeaderViewAdapter {
        // Header binding is the hook that drives onHeaderViewBound.
        val adapter = HeaderViewAdapter(object : HeaderViewHolder.Listener {
            override fun onBound(view: View) {
                onHeaderViewBound(view)
            }
        })
        adapter.setHasStableIds(true)
        return adapter
    }

    /**
     * Fills the author link and night icon from the manifest's default view. A null photoAuthor
     * fails checkNotNull, while an empty one hides the author line. Tapping the link opens
     * photoUrl only when one is set.
     */
    private fun updateHeaderInfo(info: LandscapeInfo) {
        val photoAuthor: CharSequence = checkNotNull(info.manifest.defaultView.photoAuthor)
        val hasAuthor = photoAuthor.isNotEmpty()
        authorView()?.visibility = if (hasAuthor) View.VISIBLE else View.GONE
        if (hasAuthor) {
            val photoUrl = info.manifest.defaultView.photoUrl
            authorView()?.let {
                TextViewUtil.setLink(it, photoAuthor, View.OnClickListener { v ->
                    if (photoUrl != null) {
                        v.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(photoUrl)))
                    }
                })
            }
        }
        // The night icon is shown when any manifest view has the ID_NIGHT id.
        val hasNight = info.manifest.views.any { it.id == LandscapeViewInfo.ID_NIGHT }
        nightIcon()?.visibility = if (hasNight) View.VISIBLE else View.GONE
    }

    /**
     * Copies the fragment arguments first and then the result bundle, so a key in both takes the
     * result's value. The selected binding item is added only for geo locations whose binding
     * changed.
     */
    private fun finishWithCode(code: Int, result: Bundle = Bundle(), shareUri: Uri? = null) {
        Logger.log(TAG, "finishWithCode: code=$code")
        if (isGeoLocation && bindingState.isChanged) {
            result.putInt("bindingPropItem", bindingState.getSelectedItem())
        }
        val activity = checkNotNull(activity)
        val intent = Intent()
        intent.putExtras(checkNotNull(arguments))
        intent.putExtras(result)
        if (shareUri != null) {
            intent.data = shareUri
        }
        activity.setResult(code, intent)
        activity.finish()
    }

    /**
     * offset = list height − row height − double margin. For example, 1200 − 300 − 32 = 868. With
     * no view holder, or a row too tall for a positive offset, nothing scrolls.
     */
    private fun scrollItemToTheBottom(position: Int) {
        val item = commentsAdapter().getItem(position) as CommentsAdapterItem
        Logger.log(TAG, "scrollItemToTheBottom: scroll to item ${item.commentId}")
        var offset = 0
        val viewHolder = item.viewHolder
        if (viewHolder != null) {
            offset = recyclerView.height - viewHolder.itemView.height -
                resources.getDimensionPixelSize(R.dimen.double_content_margin)
        }
        if (offset > 0) {
            (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position + 1, offset)
        }
    }

    /**
     * The callback runs right after the scroll, either now or once layout completes.
     */
    private fun scrollItemToTheBottomWhenReady(position: Int, callback: () -> Unit) {
        val item = commentsAdapter().getItem(position) as CommentsAdapterItem
        if (item.viewHolder == null) {
            // The item has no view yet, so wait for the list layout
            ViewUtil.doAfterLayout(recyclerView) {
                scrollItemToTheBottom(position)
                callback()
            }
            return
        }
        scrollItemToTheBottom(position)
        // The view holder exists, so the scroll can happen at once.
        callback()
    }

    private fun concatAdapter(): ConcatAdapter {
        return checkNotNull(recyclerView.adapter) as ConcatAdapter
    }

    private fun showCommentEdit() {
        // Attaches the edit fragment to the header's container each time, then makes the container
        // visible.
        commentEditFragment().attach(commentEditContainer())
        ViewUtil.setVisible(commentEditContainer(), true)
    }

    /**
     * Sets the bold typeface on each lookup (API above 19), so callers always get the styled view.
     */
    private fun authorView(): TextView? {
        val view = headerView?.findViewById<TextView>(R.id.author) ?: return null
        if (Build.VERSION.SDK_INT > 19) {
            view.typeface = Typeface.DEFAULT_BOLD
        }
        return view
    }

    /**
     * A null message falls back to the localized "Error".
     */
    private fun showError(message: String? = null) {
        val text = message ?: Localization.get("Error")
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }

    private fun cardFragment(): CardFragment {
        return childFragmentManager.findFragmentByTag("CardFragment") as CardFragment
    }

    /**
     * Shows the overlay as not cancelable, so the user cannot dismiss it while a delete or a
     * comments-model operation runs.
     */
    private fun showProgress() {
        val text = Localization.get("Please wait...")
        progressView.setText(text)
        progressView.setCancelable(false)
        ViewUtil.setVisible(progressView, true)
    }

    private fun commentEditFragment(): CommentEditFragment {
        return childFragmentManager.findFragmentByTag("CommentEditFragment") as CommentEditFragment
    }

    /**
     * The listeners are set again on every share. onDestroyView clears them through
     * clearCallbacks. Share intents start with request code 11.
     */
    private fun startShare() {
        Logger.log(TAG, "startShare")
        isSharePending = false
        shareController.errorListener = { message: String? -> showError(message) }
        shareController.progressListener = { visible: Boolean ->
            ViewUtil.setVisible(progressView, visible)
        }
        shareController.intentListener = { intent: Intent ->
            startActivityForResult(intent, 11)
        }
        shareController.shareAsync(landscapeItem)
    }

    private fun commentEditContainer(): View {
        return checkNotNull(headerView?.findViewById<View>(R.id.new_comment_edit_container))
    }

    /**
     * There are three cases. An open dialog with a hidden state is dismissed. An open dialog with
     * a visible state only moves its selection. No dialog with a visible state builds a new one;
     * no dialog with a hidden state does nothing.
     */
    private fun showBindingDialog(selection: DialogState) {
        val dialog = bindingDialog
        if (dialog != null && !selection.isVisible) {
            dialog.dismiss()
            bindingDialog = null
            return
        }
        if (dialog != null && selection.isVisible) {
            val adapter = dialog.listView.adapter as BindingItemsAdapter
            adapter.setSelectedIndex(selection.selectedIndex)
            return
        }
        if (!selection.isVisible) {
            return
        }
        val builder = BindingDialogBuilder()
        builder.title = Localization.get("Where to show the landscape?")
        builder.message = selection.message
        builder.selectedIndex = selection.selectedIndex
        builder.items = checkNotNull(selection.items)
        builder.onPositive.addOnce(Listeners.create<Any> { bindingState.onDialogPositive() })
        // Dismissal clears the field before notifying bindingState, so a following visible state
        // builds a fresh dialog.
        builder.onDismiss.addOnce(Listeners.create<Any> {
            bindingDialog = null
            bindingState.onDialogDismissed()
        })
        builder.onItemSelected.add(Listeners.create<Int> { index ->
            bindingState.onItemSelected(checkNotNull(index))
        })
        val newDialog = builder.create(checkNotNull(activity))
        newDialog.show()
        bindingDialog = newDialog
    }

    private fun commentHexArg(): String? {
        return arguments?.getString("commentHex")
    }

    private fun changeBindingState(event: BindingPropertyState) {
        // Visibility and summary both come from the latest bindingState event.
        ViewUtil.setVisible(bindingProperty, event.isVisible)
        bindingProperty.setSummary(event.summary)
    }

    private fun commentsAdapter(): CommentsAdapter {
        // Index 1 depends on the adapter order set in doCreateView.
        return concatAdapter().adapters[1] as CommentsAdapter
    }

    /**
     * In landscape the button is twice the thumbnail width, for example 600 pixels for a 300-pixel
     * thumbnail. Its click goes through bindingClickListener.
     */
    private fun updateOpenButton() {
        val button = headerView?.findViewById<MaterialButton>(R.id.button) ?: return
        if (AppHost.getInstance().model.licenseManager.isFree && landscapeItem.isPremium) {
            button.text = Localization.get("Unlock landscape")
            button.icon = ContextCompat.getDrawable(checkNotNull(activity), R.drawable.ic_key_24dp_v)
        } else {
            button.icon = null
            button.text = Localization.get("Open")
        }
        button.setOnClickListener(bindingClickListener)
        if (!isPortrait) {
            val layoutParams = button.layoutParams
            layoutParams.width = thumbnailSize * 2
            button.layoutParams = layoutParams
        }
    }

    private fun commentsFragment(): CommentsFragment {
        return childFragmentManager.findFragmentByTag("CommentsFragment") as CommentsFragment
    }

    /**
     * Starts from the default title and overrides it only when the item's title is visible; a null
     * title still falls back to "Landscape".
     */
    private fun updateTitle() {
        val defaultTitle = "Landscape"
        setTitle(Localization.get("Landscape"))
        if (landscapeItem.isTitleVisible) {
            setTitle(Localization.get(landscapeItem.title ?: defaultTitle))
        }
    }

    private fun footerAdapter(): FooterViewAdapter {
        return concatAdapter().adapters[2] as FooterViewAdapter
    }

    private fun setupToolbar() {
        // In portrait the toolbar is transparent, and the current status bar color is saved before
        // the bar is painted black, to be restored in onHiddenChanged.
        val view = headerView ?: return
        val activity = checkNotNull(activity) as AppCompatActivity
        toolbar = view.findViewById(R.id.toolbar)
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { activity.onBackPressed() }
        val portrait = isPortrait
        if (portrait) {
            val color = ContextCompat.getColor(activity, R.color.transparent_actionbar_color)
            toolbar.setBackgroundColor(color)
            applyToolbarColors()
        }
        if (portrait && Build.VERSION.SDK_INT >= 21) {
            statusBarColorSaved = activity.window.statusBarColor
            activity.window.statusBarColor = bindingBackgroundColor
        }
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun headerAdapter(): HeaderViewAdapter {
        return concatAdapter().adapters[0] as HeaderViewAdapter
    }

    /**
     * Makes every toolbar child transparent. It needs toolbar, which is first assigned in
     * setupToolbar.
     */
    private fun applyToolbarColors() {
        val activity = checkNotNull(activity)
        for (i in 0 until toolbar.childCount) {
            toolbar.getChildAt(i).setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent))
        }
    }

    /**
     * Fails when the collection had no entry for the id and no edit has rebuilt the item since.
     */
    private fun landscapeInfo(): LandscapeInfo {
        return checkNotNull(landscapeItem.info)
    }

    /**
     * Fails before the header is bound. This holds for logoutButton below too.
     */
    private val loginButton: Button
        get() = checkNotNull(headerView?.findViewById<Button>(R.id.login))

    private val logoutButton: Button
        get() = checkNotNull(headerView?.findViewById<Button>(R.id.logout))

    private fun nightIcon(): AppCompatImageView? {
        return headerView?.findViewById<AppCompatImageView>(R.id.night)
    }

    /**
     * Looked up from rootView on every access, so it is only valid after doCreateView.
     */
    private val progressView: ProgressView
        get() = rootView.findViewById(R.id.main_progress)

    private val recyclerView: RecyclerView
        get() = rootView.findViewById(R.id.recycler_view)

    private fun replyFragment(): ReplyFragment {
        return childFragmentManager.findFragmentByTag("ReplyFragment") as ReplyFragment
    }

    private fun serverInfoFragment(): ServerInfoFragment {
        return childFragmentManager.findFragmentByTag("ServerInfoFragment") as ServerInfoFragment
    }
}
