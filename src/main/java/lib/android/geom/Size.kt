/*
 * Immutable width and height pair, exposed to Java as plain fields.
 */
package lib.android.geom

data class Size(@JvmField val width: Float, @JvmField val height: Float)
