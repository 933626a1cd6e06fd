/*
 * Spins a windmill wheel at a speed derived from the wind and tints it to the stage lighting. A
 * static "base" child is added at construction. On attach the part finds "wheel" and, inside it,
 * optional "body" and "light" children, then subscribes to the stage ticker; each tick adds speed
 * times elapsed seconds to the wheel's rotation. A weather or full stage change recomputes both
 * speed and colors, while a light-only change recomputes colors alone.
 */
package app.landscape.windmill

import rs.lib.gl.ui.util.DobHelper
import rs.lib.mp.color.ColorTransformUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Container
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.gl.stage.model.YoStageModelDelta

class WindmillPart(path: String, distance: Float) : LandscapePart(path) {
    private var body: DisplayObject? = null
    private var light: DisplayObject? = null
    private lateinit var wheel: DisplayObject
    /**
     * Rotation added per second; the sign gives the direction.
     */
    private var rotationSpeed = 0.0f
    private val colorTransform = ColorTransformUtil.create()
    private val tickListener: EventListener<Event>

    init {
        setDistance(distance)

        add(StaticObjectPart("base", distance))

        tickListener = object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                // Dividing by elapsed seconds keeps the spin rate independent of frame rate.
                val deltaSeconds = stageModel.ticker.deltaMs / 1000f
                val delta = rotationSpeed * deltaSeconds
                val wheel = this@WindmillPart.wheel
                wheel.setRotation(wheel.getRotation() + delta)
            }
        }
    }

    override fun doAttach() {
        stageModel.ticker.onTick.addListener(tickListener)
        // A missing "wheel" child makes this cast throw, so attaching requires it.
        wheel = contentContainer.getChildByNameOrNull("wheel") as DisplayObject

        // Get body and light components
        if (wheel is Container) {
            // Only searched when the wheel is a Container; otherwise body and light stay null.
            body = (wheel as Container).getChildByNameOrNull("body")
            light = (wheel as Container).getChildByNameOrNull("light")
        }

        update()
    }

    override fun doDetach() {
        stageModel.ticker.onTick.removeListener(tickListener)
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        if (delta.all || delta.weather) {
            update()
        } else if (delta.light) {
            updateLight()
        }
    }

    fun update() {
        // Calculate rotation speed based on wind
        val windSpeed = stageModel.windSpeed2d
        // Speed grows with the square of the wind times π/180, e.g. a wind of 3 gives 9·π/180 ≈
        // 0.157 per second; squaring drops the sign, so the next lines restore it and a wind of -3
        // gives -0.157.
        rotationSpeed = ((windSpeed * windSpeed).toDouble() * Math.PI / 180.0).toFloat()
        if (windSpeed < 0) {
            rotationSpeed = -rotationSpeed
        }
        
        updateLight()
    }

    fun updateLight() {
        // Update body color from stage model
        stageModel.findColorTransform(colorTransform, distance)
        // Without a body child, the whole wheel gets the tint.
        DobHelper.setColorTransform(body ?: wheel, colorTransform)

        // Update light visibility and color
        val light = this.light ?: return
        // The light shows only when it is dark for humans and then takes the stage's "light" color
        // transform.
        light.setVisible(stageModel.light.isDarkForHuman())
        if (light.isVisible()) {
            val t = light.requestColorTransform()
            stageModel.findColorTransform(t, distance, "light")
            light.applyColorTransform()
        }
    }
}
