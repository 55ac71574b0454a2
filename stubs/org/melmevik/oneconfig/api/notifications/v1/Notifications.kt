// Stand-in for OneConfig's notifications (the maker's library, not served): toasts kept in a list
// (with buttons, when built with builder) that the launcher's window shows at its top right for a few seconds each, coloured by kind.
package org.melmevik.oneconfig.api.notifications.v1

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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

    /** Builds a toast with a duration and buttons; [send] shows it. */
    class Builder(private val title: String, private val message: String) {
        private var duration = 5_000f
        private val actions = mutableListOf<NotificationAction>()

        fun duration(millis: Number) = apply { duration = millis.toFloat() }

        fun action(action: NotificationAction) = apply { actions += action }

        fun send(): Notification = Notification(Kind.INFO, title, message, duration, actions.toList()).also { shown.add(it); history.add(it) }
    }

    @JvmStatic
    fun builder(title: String, message: String) = Builder(title, message)

    /** Shown notifications, oldest first. */
    val shown = mutableStateListOf<Notification>()

    /** Every notification of this run, oldest first, for the notifications center. */
    val history = mutableStateListOf<Notification>()

    @JvmStatic
    fun info(title: String, message: String) = show(Kind.INFO, title, message)

    @JvmStatic
    fun success(title: String, message: String) = show(Kind.SUCCESS, title, message)

    @JvmStatic
    fun warning(title: String, message: String) = show(Kind.WARNING, title, message)

    @JvmStatic
    fun error(title: String, message: String) = show(Kind.ERROR, title, message)

    private fun show(kind: Kind, title: String, message: String): Notification =
        Notification(kind, title, message).also { shown.add(it); history.add(it) }

    /** The toasts, drawn by the launcher over the current screen; each leaves after its duration, or on a click on its button. */
    @Composable
    fun Toasts(modifier: Modifier = Modifier) {
        Column(modifier.padding(8.dp).width(260.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (toast in shown.takeLast(4)) key(toast) {
                LaunchedEffect(toast) {
                    delay(toast.duration.toLong())
                    shown.remove(toast)
                }
                Column(Modifier.background(toast.kind.color).padding(8.dp)) {
                    BasicText(toast.title, style = TextStyle(color = Color.White))
                    BasicText(toast.message, style = TextStyle(color = Color(0xFFE6E6E6)))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        for (action in toast.actions) BasicText(
                            action.label,
                            Modifier.background(if (action.primary) Color(0xFF2F6FDB) else Color(0xFF2E323A))
                                .clickable { shown.remove(toast); action.onClick() }.padding(horizontal = 8.dp, vertical = 4.dp),
                            style = TextStyle(color = Color.White),
                        )
                    }
                }
            }
        }
    }
}
