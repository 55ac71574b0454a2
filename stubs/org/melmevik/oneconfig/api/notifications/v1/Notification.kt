// Stand-in for OneConfig's notification (the maker's library, not served): a toast's kind, title,
// text, how long it stays (milliseconds) and its buttons; update swaps its text while it shows.
package org.melmevik.oneconfig.api.notifications.v1

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class Notification(
    val kind: Notifications.Kind,
    val title: String,
    message: String,
    val duration: Float = 5_000f,
    val actions: List<NotificationAction> = emptyList(),
) {
    var message by mutableStateOf(message)
        private set

    fun update(body: String) {
        message = body
    }
}
