package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import org.melmevik.oneconfig.api.ui.v1.a11y.A11y

/**
 * Returns the focus requester of the "more" trigger. When the popup closes while keyboard mode is
 * on, focus is handed back to that trigger.
 */
@Composable
fun rememberMoreTrigger(open: Boolean): FocusRequester {
    val trigger = remember { FocusRequester() }
    // Starts false so the first composition with the popup closed never pulls focus; only a close
    // that follows an open restores it.
    var restoreEnabled by remember { mutableStateOf(false) }
    // Keyed on open, so reopening before the next frame cancels a pending focus restore.
    LaunchedEffect(open) {
        if (open) {
            restoreEnabled = true
        } else if (restoreEnabled) {
            restoreEnabled = false
            if (A11y.keyboardMode) {
                // Let the popup's removal land, then put focus back on the trigger.
                withFrameNanos { }
                // requestFocus can throw if the trigger isn't attached by then; that case is
                // ignored.
                runCatching { trigger.requestFocus() }
            }
        }
    }
    return trigger
}

/**
 * The overflow popup, placed by [anchor]. Dismissing it closes the screen's "more" menu.
 */
@Composable
fun MorePopup(
    screen: OneClientPauseScreen,
    anchor: PopupPositionProvider,
    routes: Boolean = false,
    game: Boolean = routes,
    hidden: Set<Int>? = emptySet()
) {
    // Remembered per screen so the popup gets the same dismiss callback across recompositions.
    val onDismiss = remember(screen) { { screen.setMoreOpen(false) } }
    Popup(
        popupPositionProvider = anchor,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true)
    ) {
        Column(
            modifier = Modifier
                .offset(y = 22.dp, x = (-10).dp)
                .defaultMinSize(minWidth = 180.dp)
                .clip(PopupSurfaceShape)
                .background(ChipActiveBg)
                .shadow(24.dp, PopupSurfaceShape, clip = false)
                .border(1.dp, BorderSubtle, PopupSurfaceShape)
                .padding(6.dp)
                .then(if (A11y.keyboardMode) Modifier.focusGroup() else Modifier),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Indices 0, 1, 2 are what entries in hidden refer to. User Profile is always pinned,
            // and game follows routes unless given. A null hidden acts like an empty set.
            listOf(true to "User Profile", routes to "Home", game to "Game Settings").forEachIndexed { i, (pinned, label) ->
                if (i in hidden.orEmpty()) return@forEachIndexed
                if (i > 0) HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = BorderDivider)
                // Keyed by label so each button keeps its own state when an earlier entry is
                // hidden.
                key(label) {
                    LucideButton(
                        icon = Lucide.Pin,
                        contentDescription = label,
                        onClick = { screen.setMoreOpen(false) },
                        size = 28.dp, iconSize = 14.dp,
                        tint = TextPrimary,
                        backgroundColor = if (pinned) WhiteAlpha06 else Color.Transparent,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }
}
