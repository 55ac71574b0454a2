// Stand-in for OneConfig's toast queue (the maker's library, not served): shown toasts, newest
// last, each until its time is up; a ToastHost draws them.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.runtime.mutableStateListOf
import org.melmevik.oneconfig.api.notifications.v1.NotificationType

object Toasts {
    class Toast(val type: NotificationType, val message: String, val style: ToastStyle?, val until: Long)

    val shown = mutableStateListOf<Toast>()

    fun show(type: NotificationType, message: String, timeoutMillis: Long = 5000L, style: ToastStyle? = null) {
        shown += Toast(type, message, style, System.currentTimeMillis() + timeoutMillis)
    }
}
