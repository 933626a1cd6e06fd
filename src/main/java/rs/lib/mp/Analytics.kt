package rs.lib.mp

import lib.core.AppLog

/**
 * Usage events and user properties. No analytics service is linked into this build, so they go to
 * the log.
 */
class Analytics private constructor() {
    companion object {
        @JvmField
        val instance = this

        /**
         * The platform's analytics service the events also go to.
         */
        @JvmStatic
        var platformSdk: PlatformSdk? = null

        @JvmStatic
        fun logEvent(name: String, params: Map<String, String?>?) {
            @Suppress("UNCHECKED_CAST")
            platformSdk?.logEvent(name, params as Map<String, String>?)
            // Null or empty params log the name alone.
            AppLog.log("Analytics", "event " + name + (if (params.isNullOrEmpty()) "" else " $params"))
        }

        @JvmStatic
        fun setUserProperty(name: String, value: String?) {
            // User properties only go to the log, not to platformSdk.
            AppLog.log("Analytics", "user property $name=$value")
        }
    }
}
