package app.res.weather.measure

/**
 * A measured value, such as a temperature in degrees Celsius; NaN when unknown.
 */
class Measurement {
    /**
     * Test it with isNaN, because NaN never equals itself; unknown prints as "NaN".
     */
    var value: Float = Float.NaN

    override fun toString(): String = value.toString()
}
