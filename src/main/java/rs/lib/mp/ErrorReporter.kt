/*
 * Collects key-value extras in one shared map and writes them, with a stack trace, to the error
 * log on each report. The many set and report names are aliases of setExtra and report. Warnings
 * go straight to the log and leave the extras untouched.
 */
package rs.lib.mp

import lib.core.AppLog
import rs.lib.util.MiscUtils

/**
 * Reports errors that should not happen: each report goes to the log with the extras set before
 * it, and the extras are then cleared.
 */
class ErrorReporter private constructor() {
    companion object {
        /**
         * Insertion ordered, so extras print in the order first set. Setting a key again replaces
         * its value in place.
         */
        private val extras = LinkedHashMap<String, String?>()

        @JvmField
        val instance = this

        @JvmStatic
        var platform: Platform? = null

        @JvmStatic
        fun setExtra(key: String, value: String?) {
            synchronized(extras) { extras[key] = value }
        }

        @JvmStatic
        fun setExtra(key: String, value: Boolean) = setExtra(key, value.toString())

        @JvmStatic
        fun putExtra(key: String, value: String?) = setExtra(key, value)

        @JvmStatic
        fun putParam(key: String, value: String?) = setExtra(key, value)

        @JvmStatic
        fun addParam(key: String, value: String?) = setExtra(key, value)

        @JvmStatic
        fun putValue(key: String, value: String?) = setExtra(key, value)

        @JvmStatic
        fun setParam(key: String, value: String?) = setExtra(key, value)

        @JvmStatic
        fun setTag(key: String, value: String?) = setExtra(key, value)

        @JvmStatic
        fun setKey(key: String, value: Any?) = setExtra(key, value?.toString())

        @JvmStatic
        fun report(e: Throwable) {
            // Reading and clearing happen under one lock, so an extra set during a report lands in
            // this report or the next one.
            val text = synchronized(extras) {
                val s = extras.entries.joinToString(", ") { it.key + "=" + it.value }
                extras.clear()
                s
            }
            // A null value prints as key=null. With no extras, only the trace follows the prefix.
            AppLog.error("ErrorReporter: " + (if (text.isEmpty()) "" else "$text\n") + MiscUtils.stackTraceOf(e))
        }

        @JvmStatic
        fun reportException(e: Throwable) = report(e)

        @JvmStatic
        fun logException(e: Throwable) = report(e)

        @JvmStatic
        fun recordException(e: Throwable) = report(e)

        @JvmStatic
        fun warn(message: String) {
            AppLog.warn(message)
        }
    }
}
