/*
 * Shows social error and success messages as a stack of dismissable toasts. Errors come from
 * SocialErrors.events and notices from SocialNotices.events. Each message gets an id from a
 * counter shared by every host and is added to the host's own list. A toast leaves the list after
 * five seconds or when clicked. SocialErrors is told when a host enters and leaves the screen.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.sceneFrost
import org.melmevik.polyplus.client.social.SocialErrors
import java.util.concurrent.atomic.AtomicLong

// SocialToast (SocialToast.kt): errors leave success at its false default, which selects the danger border and close icon.

private val nextToastId = AtomicLong(0)

@Composable
fun SocialToastHost(modifier: Modifier = Modifier) {
    // Each change assigns a new list, so Compose recomposes. New toasts go on the end, so the
    // oldest is shown at the top.
    var toasts by remember { mutableStateOf(listOf<SocialToast>()) }

    // tell SocialErrors whether a host is currently on screen
    DisposableEffect(Unit) {
        SocialErrors.hostShown()
        // Runs when the host leaves composition, so each hostShown call is matched by one
        // hostHidden.
        onDispose { SocialErrors.hostHidden() }
    }

    // The Unit key starts this collector once for the host's lifetime, and it is cancelled when
    // the host is disposed.
    LaunchedEffect(Unit) {
        SocialErrors.events.collect { message ->
            toasts = toasts + SocialToast(nextToastId.incrementAndGet(), message)
        }
    }

    LaunchedEffect(Unit) {
        SocialNotices.events.collect { message ->
            toasts = toasts + SocialToast(nextToastId.incrementAndGet(), message, success = true)
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for (toast in toasts) {
            // Keying by id ties each timer to its own toast, so removing an earlier toast does not
            // restart the timers of the toasts after it.
            key(toast.id) {
                // auto-dismiss after five seconds
                LaunchedEffect(toast.id) {
                    delay(5000)
                    // If the toast was clicked away first, its key leaves composition and this
                    // effect is cancelled before reaching this line.
                    toasts = toasts.filterNot { it.id == toast.id }
                }
                SocialToastBubble(
                    message = toast.message,
                    success = toast.success,
                    onDismiss = { toasts = toasts.filterNot { it.id == toast.id } },
                )
            }
        }
    }
}

@Composable
private fun SocialToastBubble(message: String, success: Boolean, onDismiss: () -> Unit) {
    val borderColor = if (success) socialBorderColor else socialDangerColor
    Row(
        modifier = Modifier.widthIn(max = 340.dp).sceneFrost(16.dp)
            .clip(socialPanelShape)
            .background(socialPopupBackground)
            .border(socialBorderWidth, borderColor, socialPanelShape)
            .clickableWithSound("Dismiss: $message", onClick = onDismiss)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (success) {
            ThemedIcon(
                "assets/polyplus/mainmenu/check-circle.svg",
                socialSuccessText,
                16.dp,
                Modifier.padding(top = 1.dp),
            )
        } else {
            ThemedIcon(
                "assets/polyplus/mainmenu/x-close.svg",
                socialDangerColor,
                16.dp,
                Modifier.padding(top = 1.dp),
            )
        }
        SocialText(message, fontSize = 13.sp, color = OneConfigTheme.current.textColor)
    }
}
