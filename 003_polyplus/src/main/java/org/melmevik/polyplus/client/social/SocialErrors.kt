package org.melmevik.polyplus.client.social

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Carries social-feature error messages to an open social editor, which collects [events].
 * When no editor is on screen, messages are shown as a notification instead.
 */
internal object SocialErrors {
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val events: SharedFlow<String> = _events.asSharedFlow()

    /**
     * A count, not a flag, so overlapping editors work; every hostShown needs exactly one matching
     * hostHidden or routing goes wrong.
     */
    private val hosts = AtomicInteger(0)

    /**
     * Social editors that can show errors inline announce when they are shown and hidden.
     */
    internal fun hostShown() {
        hosts.incrementAndGet()
    }

    internal fun hostHidden() {
        hosts.decrementAndGet()
    }

    private fun hostOnScreen(): Boolean = hosts.get() > 0 && ClientPlatform.currentScreen() != null

    /**
     * Emits a social error. If a social editor is currently registered and a screen is open, it shows inline;
     * otherwise it falls back to an error notification.
     */
    fun emit(message: String) {
        if (hostOnScreen()) {
            // tryEmit never suspends; once eight messages await a slow collector it returns false
            // and this message is dropped, with no notification.
            _events.tryEmit(message)
        } else {
            // Failures while showing the notification are ignored.
            runCatching { Notifications.error("PolyPlus", message) }
        }
    }

    fun emit(fallback: String, cause: Throwable) = emit(toUserMessage(cause, fallback))
}
