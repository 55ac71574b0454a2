/*
 * Sends error text to a shared flow for hosts, or to a notification otherwise; hosts must pair
 * hostShown and hostHidden so the counter that emit reads stays accurate.
 */
package org.melmevik.polyplus.client.social

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Routes social error messages to on-screen hosts through [events]. When no
 * host is showing, a OneConfig notification is shown instead.
 */
object SocialErrors {
    /**
     * With eight buffered slots tryEmit never suspends; once they are full it returns false and
     * the message is lost.
     */
    private val _events = MutableSharedFlow<String>(
        extraBufferCapacity = 8,
    )
    val events: SharedFlow<String> = _events.asSharedFlow()

    private val hosts = AtomicInteger(0)

    internal fun hostShown() { hosts.incrementAndGet() }

    internal fun hostHidden() { hosts.decrementAndGet() }

    /**
     * A counted host with no open screen still falls back to a notification.
     */
    private fun hostOnScreen(): Boolean = hosts.get() > 0 && ClientPlatform.currentScreen() != null

    fun emit(message: String) {
        if (hostOnScreen()) {
            _events.tryEmit(message)
        } else {
            // runCatching swallows any failure from the notification call.
            runCatching { Notifications.error("PolyPlus", message) }
        }
    }

    fun emit(fallback: String, cause: Throwable) {
        emit(toUserMessage(cause, fallback))
    }
}
