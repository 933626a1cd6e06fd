package app.core.coroutines

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.CoroutineContext
import lib.core.AppLog

/**
 * defaultContext holds only an exception handler, no dispatcher or job.
 */
object CoroutineContexts {
    /**
     * Logs what a coroutine throws instead of crashing the app.
     */
    @JvmField
    val defaultContext: CoroutineContext = CoroutineExceptionHandler { _, e -> AppLog.exception(e) }
}
