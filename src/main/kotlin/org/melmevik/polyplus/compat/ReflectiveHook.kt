package org.melmevik.polyplus.compat

import java.util.concurrent.atomic.AtomicBoolean
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.Logger

// Guards a reflective integration: the first failure is logged and marks the hook as broken.
class ReflectiveHook(private val logger: Logger, private val level: Level = Level.WARN) {
    // Latched on the first failure so only one error is logged.
    private val failed = AtomicBoolean()

    val broken: Boolean
        get() = failed.get()

    fun fail(message: String, error: Throwable) {
        // compareAndSet lets exactly one caller log, even under concurrent failures.
        if (failed.compareAndSet(false, true)) logger.log(level, message, error)
    }

    /**
     * On failure the fallback is returned, and the hook is marked broken. Later calls still run
     * the action, so callers must check broken themselves.
     */
    inline fun <T> attempt(
        message: String,
        fallback: T,
        action: () -> T
    ): T = try {
        action()
    } catch (error: Throwable) {
        fail(message, error)
        fallback
    }
}
