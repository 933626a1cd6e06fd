/*
 * Base screen that hosts the HUD controllers over a YoStage. It also manages a dark overlay quad,
 * rising message toasts and drag-driven opening and closing of the inspector folder. It keeps the
 * HUD read-conflict line in step with the current landscape's size. yostage must be assigned
 * before initialize() runs. initialize() creates the touch controller, helpers and landscape
 * subscriptions, then calls the subclass's initStage(), which is expected to fill the lateinit HUD
 * controllers. doBeforeChildrenDispose() undoes these subscriptions and disposes what initialize
 * created. A counter of playing toasts drives isBusy and onBusyChange.
 */
package yo.stage.hud

import mobile.app.App
import mobile.app.stage.InspectorFolderController
import mobile.app.stage.MessageToast
import mobile.app.stage.NanoMonitor
import mobile.app.stage.ParallaxPanelController
import mobile.app.stage.copyright.CopyrightBar
import mobile.app.stage.eventbox.EventBox
import mobile.app.stage.game.Game
import mobile.app.view.DebugPanelController
import lib.android.DeviceInfo as RsDevice
import rs.lib.mp.DebugFlags as RsFlags
import rs.lib.animator.ObjectAnimator
import rs.lib.gl.layout.HudReadConflict
import rs.lib.gl.ui.UiContainer as UiElement
import rs.lib.gl.ui.UiUtil
import rs.lib.mp.event.ConsumableArgs
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.display.Container
import rs.lib.mp.display.Point
import rs.lib.mp.display.Quad
import rs.lib.mp.display.Sprite
import rs.lib.mp.event.Signal
import kit.android.AppContext
import yo.activity.MainFragment
import yo.activity.ParticleEmitter
import yo.host.options.ui.InspectorOptions
import yo.host.ui.ArrowIndicator
import yo.lib.gl.stage.YoStage
import yo.lib.gl.stage.YoStageTouchController
import yo.lib.gl.stage.landscape.Landscape

/**
 * Base screen for any YoStage
 */
abstract class StageScreen(val app: App) : UiElement() {
    /**
     * Dispatched with a null argument only when isBusy flips, not on every change of the toast
     * counter.
     */
    @JvmField
    val onBusyChange = Signal<Event>()

    /**
     * Number of message toasts currently in action.
     */
    private var pendingCount = 0
        set(value) {
            // Because of this check and the busy comparison, going from 1 to 2 toasts dispatches
            // nothing, while going from 0 to 1 or from 1 to 0 dispatches once.
            if (field == value) return
            val wasBusy = isBusy
            field = value
            if (wasBusy != isBusy) {
                onBusyChange.dispatch(null)
            }
        }

    /**
     * Returns true while a message toast is in action. onBusyChange is dispatched when this changes.
     */
    val isBusy: Boolean
        get() = pendingCount != 0

    /**
     * Overlay shown with the HUD; init sets its color to 0, and setHudVisibleAt sets its alpha to
     * 0.5.
     */
    @JvmField
    protected var darkGlass = Quad()
    /**
     * Bound to the Quad held in darkGlass at construction; it is only ended and cancelled during
     * disposal.
     */
    private val darkGlassAlphaAnimator: ObjectAnimator = ObjectAnimator.ofFloat(darkGlass, "alpha")
    /**
     * NaN compares unequal to every float, so the first setHudY call always passes its change
     * check.
     */
    private var myHudTargetY = Float.NaN
    /**
     * Scratch point reused by createMessageToast to avoid allocating one per toast.
     */
    private val tempPoint = Point()

    init {
        darkGlass.setColor(0)
    }

    /**
     * Moves the resize subscription from the previous landscape to the new one, so resizes from
     * only the current landscape trigger updates, then recomputes the conflict line.
     */
    private val landscapeChangeListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val landscape = yostage.landscape
            if (currentLandscape !== landscape) {
                currentLandscape?.onResize?.remove(landscapeResizeListener)
                currentLandscape = landscape
                landscape.onResize.add(landscapeResizeListener)
            }

            updateHudConflict()
        }
    }

    private val landscapeResizeListener = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            updateHudConflict()
        }
    }

    /**
     * Posts to the main thread and rechecks isDisposed there, because the screen may be disposed
     * before the posted block runs.
     */
    protected var eventBoxListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            AppContext.instance().mainThread.post {
                if (!isDisposed()) {
                    openMainActivity()
                }
            }
        }
    }
        private set

    lateinit var hud: Hud
        protected set
    protected lateinit var timeBarContainer: Container

    protected var panelLayout: PanelLayout? = null
    lateinit var headerController: HeaderController
        protected set
    lateinit var infoFlowController: InfoFlowController
        protected set
    lateinit var forecastPanelController: ForecastPanelController
        protected set
    lateinit var alarmPromptController: AlarmPromptController
        protected set
    lateinit var timeBarController: TimeBarController
        protected set
    lateinit var inspectorFolderController: InspectorFolderController
        protected set
    lateinit var liveButtonController: LiveButtonHud
        protected set
    lateinit var timeIndicatorController: TimeIndicatorController
        protected set
    lateinit var refreshSwitchController: PullToRefreshHud
        protected set
    lateinit var precipitationChanceController: PrecipitationChanceHud
        protected set
    lateinit var restoreLandscapeViewButtonController: RestoreLandscapeViewButtonController
        protected set
    lateinit var reportWeatherButton: ReportWeatherButton
        protected set
    lateinit var debugPanelController: DebugPanelController
        protected set
    lateinit var nanoMonitor: NanoMonitor
    protected lateinit var copyrightBar: CopyrightBar
    lateinit var eventBox: EventBox
    lateinit var parallaxPanelController: ParallaxPanelController
        protected set
    private var myArrowIndicator: ArrowIndicator? = null
    @JvmField
    protected var game: Game? = null
    lateinit var yostage: YoStage
    @JvmField
    var scaleX = 0f
    @JvmField
    var scaleY = 0f
    private var touchStartY = 0f
    /**
     * Vertical start position used for toasts and for the heart emitter area.
     */
    var baseY = 0f
    private var myHudYAnimator: ObjectAnimator? = null
    /**
     * Set by beginInspectorTransition when a drag is allowed to move the folder; cleared by
     * endInspectorTransition.
     */
    private var inspectorPending = false
    private var inspectorStartPhase = 0f
    /**
     * Landscape currently shown
     */
    private var currentLandscape: Landscape? = null
    private lateinit var myHudReadConflict: HudReadConflict
    var statusController: StatusController? = null
        protected set
    /**
     * Each change notifies seven controllers, so all of them must be initialized before mode is
     * changed from 0, or a lateinit access throws.
     */
    var mode = 0
        set(value) {
            if (field == value) return
            field = value
            invalidate()
            liveButtonController.onDisplayModeChange()
            timeIndicatorController.onDisplayModeChange()
            inspectorFolderController.onDisplayModeChange()
            restoreLandscapeViewButtonController.onDisplayModeChange()
            precipitationChanceController.onDisplayModeChange()
            infoFlowController.onDisplayModeChange()
            reportWeatherButton.onDisplayModeChange()
        }

    lateinit var stageTouchController: YoStageTouchController
        private set

    protected abstract fun initStage()

    /**
     * Maps the land's sky horizon level into this screen's coordinates through global space; the
     * horizon is NaN when there is no land or no display object.
     */
    private fun createMessageToast(text: String): MessageToast {
        val appView = app.view
        val uiManager = appView.stage.uiManager
        val fontStyle = uiManager.messageFontStyle
        val land = yostage.landscape.view.land
        val horizonY = if (land != null) {
            tempPoint.y = land.getSkyHorizonLevel()
            land.dob?.let {
                it.localToGlobal(tempPoint, tempPoint)
                globalToLocal(tempPoint, tempPoint)
                tempPoint.y
            } ?: Float.NaN
        } else Float.NaN

        val toast = MessageToast(fontStyle, this)
        toast.startX = width / 2f
        toast.startY = baseY

        // adjust horizon level
        if (!horizonY.isNaN() && baseY < horizonY) {
            val dy = (horizonY - baseY) * 0.2f
            toast.startY = baseY + dy
        }

        toast.direction = MessageToast.DIR_UP
        toast.speed = 1.2F
        toast.distance = 2.4F
        toast.duration = 4000L
        // These casts throw if the style values are not a Float and an Int.
        val alpha = uiManager.getStyleValue("alpha") as Float
        toast.textColor = uiManager.getStyleValue("color") as Int
        toast.textAlpha = alpha
        val label = toast.textField
        label.setText(text)
        label.setMaxWidth(600 * uiManager.dpiScale)
        // Fades the sky's white alpha to 0 over 1000 ms while the toast plays; the fade-out
        // listener below brings it back to 1 over 2000 ms.
        val skyModel = yostage.landscape.view.skyModel
        val alphaAnimator = skyModel.whiteAlphaAnimator
        alphaAnimator.setFloatValues(0f)
        alphaAnimator.setDuration(1000)
        alphaAnimator.start()

        toast.onFadeOut.subscribe(object : EventListener<Event> {
            override fun onEvent(value: Event?) {
                if (!isDisposed()) {
                    val restoreAnimator = skyModel.whiteAlphaAnimator
                    restoreAnimator.setFloatValues(1f)
                    restoreAnimator.setDuration(2000)
                    restoreAnimator.start()
                }
            }
        })
        return toast
    }

    /**
     * Created lazily on first read with direction 3 and cached afterwards.
     */
    protected val arrowIndicator: ArrowIndicator
        get() {
            var result = myArrowIndicator
            if (result == null) {
                result = ArrowIndicator()
                result.setDirection(3)
                myArrowIndicator = result
            }
            return result
        }

    open val hudReadConflict: HudReadConflict
        get() = myHudReadConflict

    /**
     * The HUD, which hands the focus on.
     */
    fun getControls(): Hud = hud

    open fun setDarkGlassInteractive(interactive: Boolean) {
        darkGlass.setInteractive(interactive)
    }

    open fun setHudVisible(value: Boolean) {
        setHudVisibleAt(value, MODE_AFTER_HUD)
    }

    /**
     * MODE_AFTER_HUD puts darkGlass just above the hud's child index; other modes use the hud's
     * own index. For example, with hud at index 2 they use 3 and 2.
     */
    open fun setHudVisibleAt(value: Boolean, mode: Int) {
        val index = if (mode == MODE_AFTER_HUD) children.indexOf(hud) + 1 else children.indexOf(hud)
        UiUtil.setChildVisible(this, darkGlass, value, index)
        darkGlass.setAlpha(0.5f)
        invalidate()
    }

    /**
     * Repeated requests for the same target are ignored. On the first call the animator is created
     * and the hud jumps straight to the value. Later calls cancel any running animation and
     * restart it toward the new target over 250 ms.
     */
    protected fun setHudY(value: Float) {
        var animator: ObjectAnimator?
        if (myHudTargetY != value) {
            myHudTargetY = value
            animator = myHudYAnimator
            if (animator == null) {
                animator = checkNotNull(ObjectAnimator.ofFloat(hud, "y"))
                animator.setDuration(250)
                myHudYAnimator = animator
                hud.setY(value)
            }

            animator.setFloatValues(value)
            if (animator.isRunning()) {
                animator.cancel()
            }
            animator.start()
        }
    }

    /**
     * User starts touching the inspector button phase.
     * @param globalY touch y
     */
    fun beginInspectorTransition(globalY: Float, isDown: Boolean) {
        // On a phone in landscape no folder transition starts. Otherwise one starts only if a
        // transition is already running or dragging is enabled, and the folder's open state
        // differs from isDown. Forecast and time bar input is frozen in every case, and
        // endInspectorTransition unfreezes it.
        val stage = checkNotNull(this.stage)
        touchStartY = globalY

        val isPortrait = stage.isPortrait
        inspectorPending = if (RsDevice.isPhone && !isPortrait) {
            false
        } else {
            (inspectorFolderController.isTransitionInProgress || InspectorOptions.isDraggable()) &&
                inspectorFolderController.view.isOpen() != isDown
        }
        if (inspectorPending) {
            if (!isDown) {
                inspectorFolderController.temperatureIndicator.setExpandable(false)
            }

            // The start phase is 1 for an open folder and 0 for a closed one, or the current phase
            // when a transition is mid-way.
            inspectorStartPhase = if (inspectorFolderController.view.isOpen()) 1f else 0f
            if (inspectorFolderController.isTransitionInProgress) {
                inspectorStartPhase = inspectorFolderController.phase
            }
            inspectorFolderController.startTransition(isDown)
        }

        // freeze content changing
        forecastPanelController.view.setInteractive(false)
        timeBarController.container.setInteractive(false)
    }

    /**
     * During the pending transition phase user changes folder open/close ratio.
     * @param phase progress phase
     */
    open fun onInspectorProgress(phase: Float) {
        // The time bar cursor alpha follows the phase even when no folder transition is pending.
        var timeBar = timeBarController.view
        timeBar.getCursor().setAlphaPhase(phase)
        if (inspectorPending) {
            // Clamps the start phase plus the drag phase to [0, 1]; a start of 1 with phase -0.3
            // gives 0.7, and a start of 0 with phase 1.4 gives 1.
            inspectorFolderController.updatePhase(
                1f.coerceAtMost(0f.coerceAtLeast(inspectorStartPhase + phase))
            )
        }
    }

    /**
     * This is final event for the progress phase. Finish or cancel open/close operation regarding progress phase.
     */
    fun endInspectorTransition() {
        if (inspectorPending) {
            inspectorPending = false

            val phase = inspectorFolderController.phase
            // An exact end phase completes the transition as is; otherwise it settles toward open
            // above 0.5, so 0.6 opens and 0.4 closes.
            if (phase == 0.0f || phase == 1.0f) {
                inspectorFolderController.completeTransition()
            } else {
                inspectorFolderController.finishTransition(phase > 0.5)
            }
        }

        forecastPanelController.view.setInteractive(true)
        timeBarController.container.setInteractive(true)
    }

    /**
     * Throws if no game was added; the game field keeps its reference after removal.
     */
    fun removeGame() {
        removeChild(checkNotNull(game))
        invalidate()
    }

    /**
     * Order matters. The listeners and HudReadConflict must exist before initStage, and the debug
     * and parallax controllers are created only after the subclass has built its stage.
     */
    fun initialize() {
        stageTouchController = YoStageTouchController(yostage)
        stageTouchController.onDoubleTouch.add(::onDoubleTouch)
        stageTouchController.start()

        copyrightBar = CopyrightBar(this)
        eventBox = EventBox(app)
        // The stage model is read through app.view.stageScreen, not through this screen's own
        // yostage.
        val stageModel = app.view.stageScreen.yostage.stageModel
        nanoMonitor = NanoMonitor(stageModel)
        myHudReadConflict = HudReadConflict()

        yostage.onLandscapeChange.addListener(landscapeChangeListener)
        val landscape: Landscape? = yostage.landscape
        if (landscape != null) {
            landscape.onResize.add(landscapeResizeListener)
            currentLandscape = landscape
        }

        initStage()

        debugPanelController = DebugPanelController(app)
        debugPanelController.start()
        parallaxPanelController = ParallaxPanelController(app)
        parallaxPanelController.start()
        threadController.renderer.requestRender()
    }

    /**
     * The double touch is consumed only when the debug or beta flag is set; otherwise it passes
     * through unhandled.
     */
    fun onDoubleTouch(event: ConsumableArgs?) {
        event as ConsumableArgs
        if (RsFlags.isDebug || RsFlags.isBeta) {
            (app.fragment as MainFragment).onStageDoubleTouch()
            event.consumed = true
        }
    }

    override fun doBeforeChildrenDispose() {
        // The isInitialized checks let disposal run safely when initialize never ran or stopped
        // part way.
        if (this::stageTouchController.isInitialized) {
            stageTouchController.onDoubleTouch.remove(::onDoubleTouch)
            stageTouchController.dispose()
        }
        if (darkGlassAlphaAnimator.isRunning()) {
            darkGlassAlphaAnimator.end()
            darkGlassAlphaAnimator.cancel()
        }
        darkGlass.dispose()
        yostage.onLandscapeChange.removeListener(landscapeChangeListener)
        val landscape = currentLandscape
        if (landscape != null) {
            landscape.onResize.remove(landscapeResizeListener)
            currentLandscape = null
        }
        // nanoMonitor, debugPanelController and parallaxPanelController are disposed only when
        // eventBox was initialized.
        if (this::eventBox.isInitialized) {
            eventBox.dispose()
            nanoMonitor.dispose()
            debugPanelController.dispose()
            parallaxPanelController.dispose()
            if (this::refreshSwitchController.isInitialized) {
                refreshSwitchController.dispose()
            }
        }
    }

    override fun doDispose() {
        super.doDispose()
    }

    /**
     * Calls apply after adding the game, so the new child is laid out at once.
     */
    fun addGame(game: Game) {
        addChild(game)
        this.game = game
        invalidate()
        apply()
    }

    /**
     * The emitter area runs from baseY down to the horizon when the horizon lies below baseY;
     * otherwise it keeps the full screen height. It is widened to at least 200 dp about its
     * centre. With dpiScale 2 and a height of 300, y moves up by 50 and the height becomes 400.
     */
    fun createHeartSprite(): ParticleEmitter {
        val width = this.width
        var height = this.height
        var y = baseY
        val land = yostage.landscape.view.land
        val horizonY = if (land != null) {
            val point = Point()
            point.y = land.getSkyHorizonLevel()

            land.dob?.let {
                it.localToGlobal(point, point)
                globalToLocal(point, point)
                point.y
            } ?: Float.NaN
        } else Float.NaN
        if (!horizonY.isNaN() && baseY < horizonY) {
            height = horizonY - y
        }
        val stage = checkNotNull(this.stage)
        val dpiScale = stage.uiManager.dpiScale
        val minHeight = 200 * dpiScale
        if (height < minHeight) {
            y -= (minHeight - height) / 2
            height = minHeight
        }
        val heart = ParticleEmitter(yostage)
        heart.setSymbolName("Heart")
        heart.setX(0f)
        heart.setY(y)
        heart.setWidth(width)
        heart.setHeight(height)
        // Scales particles so the smallest heart is about 20 dp wide and the largest twice that;
        // they are fainter when the light is dark for humans.
        val spriteTree = checkNotNull(yostage.textureController.landscapeShareTask.spriteTree)
        val heartSprite = spriteTree.buildDobForKey(heart.getSymbolName()) as Sprite
        heart.setMinScale(20 * dpiScale / heartSprite.getWidth())
        heart.setMaxScale(heart.getMinScale() * 2f)
        heart.setParticleAlpha(if (yostage.stageModel.light.isDarkForHuman) 0.15f else 0.45f)
        heart.setDuration(6000L)
        heart.setCount(7)
        return heart
    }

    protected open fun openMainActivity() {
        (app.fragment as MainFragment).onEventBoxClick()
    }

    /**
     * The counter is raised before play so isBusy is already true while the toast runs; onFinish
     * lowers it again.
     */
    fun showToast(text: String) {
        val toast = createMessageToast(text)
        toast.onFinish.subscribe(object : EventListener<Event> {
            override fun onEvent(value: Event?) {
                pendingCount--
            }
        })
        pendingCount++
        toast.play()
    }

    /**
     * The line is -1 when the manifest level is -1 or there is no land. Otherwise it is height +
     * scale * (-land.height + level * vectorScale). For example, with height 1000, scale 0.5, land
     * height 800, level 300 and vectorScale 2, it gives 900.
     */
    open fun updateHudConflict() {
        val landscape = yostage.landscape
        val info = checkNotNull(landscape.info)
        val hudConflictLevel = info.manifest.defaultView.hudConflictLevel
        var conflictY = -1
        if (hudConflictLevel != -1) {
            val view = landscape.view
            val land = view.land
            if (land != null) {
                conflictY = (height + land.scale * (-land.height + hudConflictLevel * view.vectorScale)).toInt()
            }
        }
        myHudReadConflict.setConflictY(conflictY)
    }

    companion object {
        /**
         * Any mode value other than MODE_AFTER_HUD is treated like MODE_BEFORE_HUD by
         * setHudVisibleAt.
         */
        private var MODE_AFTER_HUD = 1

        private var MODE_BEFORE_HUD = 2
    }
}
