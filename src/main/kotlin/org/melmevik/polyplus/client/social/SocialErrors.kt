/*
 * Delivers user-facing error messages either to an on-screen host through a shared flow or, when
 * none is showing, as an error notification. Hosts must pair hostShown with hostHidden so the
 * counter matches how many are showing.
 */
package org.melmevik.polyplus.client.social

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.client.utils.ClientPlatform
import java.util.concurrent.atomic.AtomicInteger

object SocialErrors {

    /**
     * With no replay and eight spare slots, tryEmit never suspends; a message is dropped if nobody
     * collects or the buffer is full.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val events: SharedFlow<String> = _events.asSharedFlow()

    private val hosts = AtomicInteger(0)

    internal fun hostShown() {
        hosts.incrementAndGet()
    }

    internal fun hostHidden() {
        hosts.decrementAndGet()
    }

    /**
     * A counted host with no open screen still falls back to a notification.
     */
    private fun hostOnScreen(): Boolean =
        hosts.get() > 0 && ClientPlatform.currentScreen() != null

    // Routes to an on-screen host if one is showing, otherwise to a notification.
    fun emit(message: String) {
        if (hostOnScreen()) {
            _events.tryEmit(message)
        } else {
            // Any exception from the notification call is swallowed, so emit does not throw from
            // here.
            runCatching {
                Notifications.error("Gala Client", message)
            }
        }
    }

    fun emit(fallback: String, cause: Throwable) {
        emit(cause.toUserMessage(fallback))
    }
}
