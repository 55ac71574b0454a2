// Stand-in for OneConfig's notifications (the maker's library, not served): toasts kept in a list
// that the launcher's window shows at its top right for a few seconds each, coloured by kind.
package org.melmevik.oneconfig.api.notifications.v1

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

object Notifications {
    enum class Kind(val color: Color) {
        INFO(Color(0xFF2B4C7E)), SUCCESS(Color(0xFF23703C)), WARNING(Color(0xFF8A6A12)), ERROR(Color(0xFF8E2424))
    }

    class Notification(val kind: Kind, val title: String, val message: String)

    /** Shown notifications, oldest first. */
    val shown = mutableStateListOf<Notification>()

    @JvmStatic
    fun info(title: String, message: String) = show(Kind.INFO, title, message)

    @JvmStatic
    fun success(title: String, message: String) = show(Kind.SUCCESS, title, message)

    @JvmStatic
    fun warning(title: String, message: String) = show(Kind.WARNING, title, message)

    @JvmStatic
    fun error(title: String, message: String) = show(Kind.ERROR, title, message)

    private fun show(kind: Kind, title: String, message: String): Notification =
        Notification(kind, title, message).also { shown.add(it) }

    /** The toasts, drawn by the launcher over the current screen; each leaves after 5 seconds. */
    @Composable
    fun Toasts(modifier: Modifier = Modifier) {
        Column(modifier.padding(8.dp).width(260.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (toast in shown.takeLast(4)) key(toast) {
                LaunchedEffect(toast) {
                    delay(5_000)
                    shown.remove(toast)
                }
                Column(Modifier.background(toast.kind.color).padding(8.dp)) {
                    BasicText(toast.title, style = TextStyle(color = Color.White))
                    BasicText(toast.message, style = TextStyle(color = Color(0xFFE6E6E6)))
                }
            }
        }
    }
}
