package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay
import org.melmevik.polyplus.client.gui.rememberSocialHover

// Performance tool: polls the performance data every 500 ms, shows a preview popup
// on hover and a menu popup when the trigger is clicked.
@Composable
private fun PerfTool(screen: OneClientPauseScreen, side: Boolean = false, trigger: @Composable (PerfView, () -> Unit, Boolean) -> Unit) {
    var view by remember { mutableStateOf(readPerf()) }
    LaunchedEffect(Unit) {
        // A null read keeps the last good view instead of clearing it. The loop runs until this
        // composable leaves the composition, which cancels the effect.
        while (true) { delay(500); readPerf()?.let { view = it } }
    }
    // Nothing is drawn until the first non-null read, but the poll above is already started, so
    // the tool appears once data arrives.
    val current = view ?: return
    // Remembered so the menu gets the same callback on every recomposition.
    val refresh: () -> Unit = remember { { readPerf()?.let { view = it } } }
    val (interaction, hovered) = rememberSocialHover()
    var menu by remember { mutableStateOf(false) }
    val anchor = rememberToolAnchor(side)
    Box(Modifier.hoverable(interaction)) {
        trigger(current, remember { { menu = !menu } }, menu)
        if (hovered && !menu) {
            // hover preview, only while the menu is closed
            Popup(anchor, properties = PopupProperties(focusable = false, clippingEnabled = false)) { perfToolPopup(current) }
        }
        if (menu) {
            val close = remember { { menu = false } }
            Popup(anchor, onDismissRequest = close, properties = PopupProperties(focusable = true)) {
                perfToolMenu(screen, current, refresh, close)
            }
        }
    }
}
