package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope

// Help entries fill the first row when there are any; otherwise Mods and More share it.
@Composable
private fun RowScope.ClassicGridRowOne(layout: ClassicLayout, screen: OneClientPauseScreen) {
    if (layout.help.isNotEmpty()) {
        for (entry in layout.help) {
            EntryButton(this, entry)
        }
        // Returning here keeps Mods and More out of the row whenever any help entry exists, so the
        // two sets never share it.
        return
    }

    ClassicButton(
        "Mods", Modifier.weight(1f),
        onClick = remember(screen) { screen::openMods },
    )
    MoreButton(screen, layout, Modifier.weight(1f))
}

@Composable
private fun RowScope.ClassicGridRowTwo(
    capture: PauseCapture,
    layout: ClassicLayout,
    screen: OneClientPauseScreen,
) {
    EntryButton(this, capture.entry(PauseSlot.OPTIONS))

    // The captured world entry, else the layout's beside entry, else world options or hosting.
    val middle = capture.entry(PauseSlot.WORLD) ?: layout.beside
    // With no else branch, a row with no middle entry and neither world options nor hosting
    // available holds only the Options entry.
    when {
        middle != null -> EntryButton(this, middle)
        screen.canWorldOptions -> ClassicButton(
            "World options", Modifier.weight(1f),
            onClick = remember(screen) { screen::openWorldOptions },
        )
        screen.canHost -> ClassicButton(
            PauseWorldAccess.hostLabel, Modifier.weight(1f),
            onClick = remember(screen) { screen::openHost },
        )
    }
}

private fun GraphicsLayerScope.ClassicButtonAlpha(enabled: Boolean, disabledAlpha: Float) {
    alpha = if (enabled) 1f else disabledAlpha
}
