package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import org.melmevik.oneconfig.api.notifications.v1.NotificationType
import org.melmevik.oneconfig.api.ui.v1.components.ToastHost
import org.melmevik.oneconfig.api.ui.v1.components.ToastStyle
import org.melmevik.oneconfig.api.ui.v1.components.Toasts
import org.melmevik.polyplus.client.social.SocialErrors

/** How long a social toast stays on screen. */
private const val SOCIAL_TOAST_MILLIS = 5000L

/** Toast hosts currently in the composition, newest last; lets only the topmost surface react. */
private val shownHosts = ArrayList<Any>()

/**
 * Hosts social toasts anchored to [alignment]: error toasts in the danger colour for [SocialErrors] events, success toasts in the success ink for [SocialNotices] events.
 *
 * Several hosts can be composed at a time, so each subscribes to the feeds but only shows toasts while it is the most recently shown one.
 * While composed, the host tells [SocialErrors] that a host is shown, and tells it again when the host goes away.
 */
@Composable
fun SocialToastHost(modifier: Modifier = Modifier, alignment: Alignment = Alignment.TopCenter, inPlace: Boolean = false) {
    // A fresh identity per composition, so stacked hosts can tell each other apart even though they carry no other state.
    val token = remember { Any() }
    // Read through updated state so the long-running collector below picks up the current success
    // colour without restarting the effect.
    val successInk by rememberUpdatedState(socialSuccessText)
    // Keyed on the per-composition token, so each host registers once on entering and unregisters
    // once on leaving.
    DisposableEffect(token) {
        SocialErrors.hostShown()
        shownHosts.add(token)
        onDispose {
            shownHosts.remove(token)
            SocialErrors.hostHidden()
        }
    }
    // Both collectors live as long as this host stays composed and are cancelled together when it
    // leaves.
    LaunchedEffect(token) {
        // collect never returns while the feed is open, so the error feed needs its own child
        // coroutine or the notice feed below would never be collected.
        launch {
            // Every stacked host receives each event, but only the last-added token shows it, so
            // no toast appears twice.
            SocialErrors.events.collect { message ->
                if (shownHosts.lastOrNull() != token) return@collect
                Toasts.show(
                    type = NotificationType.ERROR,
                    message = message,
                    timeoutMillis = SOCIAL_TOAST_MILLIS,
                    style = ToastStyle(
                        icon = "assets/polyplus/mainmenu/x-close.svg",
                        stroke = socialDangerColor,
                        ink = socialDangerColor,
                    ),
                )
            }
        }
        SocialNotices.events.collect { message ->
            if (shownHosts.lastOrNull() != token) return@collect
            Toasts.show(
                type = NotificationType.SUCCESS,
                message = message,
                timeoutMillis = SOCIAL_TOAST_MILLIS,
                style = ToastStyle(
                    icon = "assets/polyplus/mainmenu/check-circle.svg",
                    stroke = successInk,
                    ink = successInk,
                ),
            )
        }
    }
    ToastHost(modifier, alignment, inPlace)
}
