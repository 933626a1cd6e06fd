/*
 * Combines a moment model (time, location, weather, day) with light, thunder and air submodels
 * into one stage state, and collects changes into a single pending delta. Setters and moment-model
 * changes call requestDelta, which creates or reuses the pending YoStageModelDelta and invalidates
 * an action. apply() applies the moment model and then calls validate on that action, whose
 * runnable dispatches onChange with the delta and clears it. findColorTransform turns a depth, a
 * type and a color into an eight-float shader vector of light and air cover, and dispose detaches
 * the listener and disposes the submodels.
 */
package yo.lib.gl.stage.model

import mobile.domain.model.app.weather.Weather as WeatherModel
import lib.core.AppLog
import platform.core.sound.SoundManager
import kit.lib.time.Ticker
import kit.lib.color.ColorModelConverter
import kit.lib.color.ColorUtil
import kit.lib.color.HslColor
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.Runnable
import rs.lib.mp.action.InvalidateAction as ValidateAction
import rs.lib.mp.time.Moment
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import yo.lib.gl.effects.eggHunt.EggHuntModel
import yo.lib.gl.stage.landscape.monitors.NewYearMonitor
import yo.lib.model.location.moment.MomentAstro
import yo.lib.model.location.moment.MomentDay
import yo.lib.model.location.moment.MomentModel
import yo.lib.model.location.moment.MomentModelDelta
import yo.lib.mp.model.location.Location

class YoStageModel(@JvmField val momentModel: MomentModel, @JvmField val soundManager: SoundManager?) {
    @JvmField
    var medMaskPercent: Float = 0f
    /**
     * Set in init from a companion counter, so each instance gets the next number, starting at 1.
     */
    var uin: Long = 0L
    @JvmField
    val ticker = Ticker()
    @JvmField
    var name: String? = null
    @JvmField
    val onChange = EventDispatcher<DeltaEvent>()
    val onPlayChange = EventDispatcher<DeltaEvent>()
    @JvmField
    var clipDir: String = "clip"
    /**
     * Assigning an equal value returns early and requests no delta, and any change marks the whole
     * delta as all.
     */
    var screenTopY = 0.0f
        set(value) {
            if (field == value) return
            field = value
            requestDelta().all = true
        }

    @JvmField
    val light: LightModel
    @JvmField
    val thunder: ThunderModel
    @JvmField
    val air: AirModel
    /**
     * The pending change set, or null when nothing is pending. requestDelta creates it and
     * validate hands it to listeners.
     */
    private var delta: YoStageModelDelta? = null
    private val validate: Runnable = object : Runnable {
        override fun run() {
            val delta = delta
            // If validate runs with no pending delta, it logs a warning and dispatches nothing.
            if (delta == null) {
                AppLog.warn("YoStageModel.validate(), delta is null")
                return
            }
            delta.model = this@YoStageModel
            // The field is cleared before dispatch, so a listener that calls requestDelta during
            // the event starts a new delta instead of changing the one being delivered.
            this@YoStageModel.delta = null
            onChange.dispatch(DeltaEvent(Event.create(), delta))
        }
    }

    private var validateAction = ValidateAction(validate, "YoStageModel.validate()")

    /**
     * Kept in a field so that dispose can remove this same listener instance.
     */
    private val onMomentModelChange = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            onMomentModelChange(e as DeltaEvent)
        }
    }

    @JvmField
    val moment: Moment
    @JvmField
    val newYearMonitor: NewYearMonitor
    @JvmField
    val eggHuntModel = EggHuntModel()
    private var tempHsl = HslColor()
    @JvmField
    var debugModel = YoStageDebugModel()

    var isFun: Boolean = true
        @JvmName("haveFun") get
        set(value) {
            if (field == value) return
            field = value
            requestDelta().all = true
        }

    /**
     * The role the app is assigned.
     */
    @JvmField
    var appRole: Int = 0

    /**
     * Flag set to true if the stage is in "playing" mode, where animation starts and runs.
     */
    var isPlay: Boolean = false
        set(value) {
            // Unlike the other setters, this one requests no delta. It notifies onPlayChange with
            // null data, then starts or stops the ticker and the thunder.
            if (field == value) return
            field = value
            onPlayChange.dispatch(null)
            ticker.setPlay(value)
            thunder.setPlay(value)
        }

    /**
     * Animate photo landscapes.
     */
    var isAnimatePhotoLandscapes: Boolean = true
        @JvmName("toAnimatePhotoLanscapes") get
        set(value) {
            if (field == value) return
            field = value
            requestDelta().animatePhotoLandscapes = true
        }

    var viewDirection: Float = DEFAULT_VIEW_ANGLE
        set(value) {
            if (field == value) return
            field = value
            requestDelta().all = true
        }

    private fun computeWindSpeedSign(): Float {
        val angle = weather.wind.direction.value - viewDirection
        // Normalizes the angle into [0, 360) before comparing, so a negative difference still gets
        // a sign. For example, direction 90 with view 180 gives -90, then 270, then 90 >= 0, so
        // the sign is 1. Assumes the difference is not below -360.
        // A missing direction (NaN) gives a NaN sign.
        return if (angle.isNaN()) Float.NaN else if ((angle + 360) % 360 - 180 >= 0) 1f else -1f
    }

    /**
     * moment is assigned before the submodels are built, since each of them receives this. The
     * listener is registered next, and a synthetic all=true moment delta is replayed so state is
     * computed at once, unless location info is still null.
     */
    init {
        this.moment = momentModel.moment
        this.thunder = ThunderModel(this)
        this.light = LightModel(this)
        this.air = AirModel(this)
        this.newYearMonitor = NewYearMonitor(this)
        this.uin = ++ourUin
        momentModel.onChange.addListener(onMomentModelChange)
        val delta = MomentModelDelta()
        delta.all = true
        onMomentModelChange(DeltaEvent(Event.create(), delta))
    }

    /**
     * Without location info nothing is updated and no delta is requested. Otherwise thunder is
     * updated first, then overcast light and mist color are refreshed before light and air react.
     */
    private fun onMomentModelChange(e: DeltaEvent) {
        if (momentModel.location.info == null) {
            return
        }
        thunder.onMomentModelChange(null)
        light.invalidateOvercastSheetLight()
        air.updateMistColor()
        light.onMomentModelChange()
        air.onMomentModelChange()
        val delta = e.data as MomentModelDelta
        var deltaThis = requestDelta()
        // The all flag is only ever raised here and never cleared, while momentModelDelta, weather
        // and day are overwritten with the latest change.
        if (delta.all) {
            deltaThis.all = true
        }
        deltaThis.momentModelDelta = delta
        deltaThis.weather = delta.weather
        deltaThis.day = delta.day
    }

    fun apply() {
        momentModel.apply()
        validateAction.validate()
    }

    val astro: MomentAstro
        get() = momentModel.astro

    val day: MomentDay
        get() = momentModel.day

    val location: Location
        get() = momentModel.location

    val weather: WeatherModel
        get() = momentModel.weather

    /**
     *
     * @return signed wind speed computed from wind direction and speed.
     */
    val windSpeed2d: Float
        get() {
            // Falls back from speed to gust, then to 0. For example, NaN speed, gust 5 and sign -1
            // give -5. With a NaN sign, the unsigned value is returned.
            var value = weather.wind.speed.value
            if (java.lang.Float.isNaN(value)) {
                value = weather.wind.gust.value
            }
            if (java.lang.Float.isNaN(value)) {
                value = 0f
            }
            val sign = computeWindSpeedSign()
            if (java.lang.Float.isNaN(sign)) {
                AppLog.warn("wind sign is missing")
                return value
            }
            return value * sign
        }

    fun dispose() {
        // The moment-model listener is removed early, so no further moment changes reach the
        // submodels that are disposed after it.
        newYearMonitor.dispose()
        momentModel.onChange.removeListener(onMomentModelChange)
        thunder.dispose()
        air.dispose()
        light.dispose()
        validateAction.dispose()
        ticker.dispose()
    }

    fun onThunderChange() {
        air.updateMistColor()
        light.onThunderChange()
        air.onThunderChange()
    }

    /**
     * Finds light and air cover color for the given depth, in the shader format.
     * First 4 floats are light color RGB and alpha, the next 4 floats are air cover color.
     */
    fun findColorTransform(v: FloatArray, depth: Float, type: String?, color: Int) {
        // Every branch ends by packing lightColor and cover into v.
        var color = color
        val temperature = weather.temperature.value
        val isFlash = thunder.isFlash
        var cover = air.findDistanceAirCover(depth)
        var lightColor: Int
        if (isFlash) {
            // During a flash, the cover's RGB is interpolated with white by the cover's own alpha,
            // and the alpha becomes the larger of that alpha and the flash alpha. For example,
            // cover alpha 0x80 (about 0.5) with flash alpha 0.8 gives 0.8.
            val alpha = thunder.findFlashCoverAlpha()
            val a = (cover shr 24 and 255) / 255f
            cover = ColorUtil.interpolate(0xffffff, a, cover and 0x00ffffff)
            cover = ColorUtil.setAlpha(cover, max(a, alpha))
            lightColor = 0xffffff
        } else {
            if (type == "light") {
                // The "light" type gets pure white light, and the color argument is ignored.
                lightColor = 0xffffff
            } else {
                // White means "no tint", so the ambient light is used as it is. Any other color is
                // multiplied by the ambient light.
                if (color != 0xffffff) {
                    // modulate color by light color
                    color = ColorUtil.multiply(color, light.ambientLightColor)
                } else {
                    color = light.ambientLightColor
                }
                lightColor = color
                if (type == "air_snow") {
                    val k = LightModel.AIR_SNOW_REFLECTION_RATIO
                    // colorToHsl is handed tempHsl to fill, and the result is stored back into
                    // tempHsl. Only the saturation changes: the light keeps its lightness.
                    val hsl = ColorModelConverter.colorToHsl(lightColor, tempHsl)
                    this.tempHsl = hsl
                    hsl.setSaturation(min(1f, hsl.getSaturation() * k))
                    lightColor = ColorModelConverter.hslToColor(tempHsl)
                } else if (type == "snow") {
                    // The saturation boosted by the snow ratio is blended with the unboosted
                    // light, using the temperature value as the mix argument.
                    val k = LightModel.DEFAULT_SNOW_REFLECTION_RATIO
                    val hsl = ColorModelConverter.colorToHsl(lightColor, tempHsl)
                    this.tempHsl = hsl
                    hsl.setSaturation(min(1f, hsl.getSaturation() * k))
                    val outColor = ColorModelConverter.hslToColor(tempHsl)
                    lightColor = ColorUtil.mix(outColor, lightColor, temperature)
                }
            }
        }
        fillVectorWithLightAndCover(v, lightColor, cover)
    }

    /**
     * Same as the full form, with type "ground" and white color.
     */
    fun findColorTransform(vector: FloatArray, distance: Float) {
        findColorTransform(vector, distance, "ground", 0xffffff)
    }

    /**
     * Same as the full form, with white color.
     */
    fun findColorTransform(vector: FloatArray, distance: Float, type: String?) {
        findColorTransform(vector, distance, type, 0xffffff)
    }

    override fun toString(): String {
        return super.toString() + ", name=" + name
    }

    /**
     * Returns the same pending delta until validate clears it, so several setter calls before
     * apply merge into one event. Each call invalidates the action again.
     */
    fun requestDelta(): YoStageModelDelta {
        var result = delta
        if (result == null) {
            result = YoStageModelDelta()
            delta = result
        }
        validateAction.invalidate()
        return result
    }

    companion object {
        private var ourUin = 0L

        /**
         * Color of the moon light.
         */
        var MOON_LIGHT_COLOR = 0xdbd8a2
        /**
         * A mutable companion value used as the initial viewDirection of every new model.
         */
        var DEFAULT_VIEW_ANGLE = 180.0f

        /**
         * Writes eight floats into vector, so it needs length 8 or more. With a white color and
         * cover alpha 0, entries 0 to 2 are 255/256, about 0.996, and the cover entries are 0.
         * With cover alpha 255, the light keeps about 1/256 and a cover channel of 255 becomes
         * about 0.996.
         */
        private fun fillVectorWithLightAndCover(vector: FloatArray, color: Int, cover: Int, a: Float = 1.0F) {
            val R = color shr 16 and 255
            val G = color shr 8 and 255
            val B = color and 255
            var coverAlpha = (cover shr 24 and 255) / 256f * a
            var lightAlpha = 1 - coverAlpha
            vector[0] = R * lightAlpha * a / 256
            vector[1] = G * lightAlpha * a / 256
            vector[2] = B * lightAlpha * a / 256
            vector[3] = a // model alpha
            val coverColorCorrection = coverAlpha / 255
            vector[4] = (cover shr 16 and 255) * coverColorCorrection
            vector[5] = (cover shr 8 and 255) * coverColorCorrection
            vector[6] = (cover and 255) * coverColorCorrection
            // The eighth slot is always written as zero.
            vector[7] = 0f
        }
    }
}
