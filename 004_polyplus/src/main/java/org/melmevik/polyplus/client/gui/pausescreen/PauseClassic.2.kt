package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.socialTextPrimary

@Composable
private fun ClassicHeader(title: String, state: PauseState, modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The title stays on one line and is cut with an ellipsis, so a long title never wraps
        // onto the state line below.
        Text(
            text = title,
            color = socialTextPrimary,
            style = OneConfigTheme.current.typography.title.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        PauseStateLine(state)
    }
}

@Composable
private fun ClassicGrid(screen: OneClientPauseScreen, layout: ClassicLayout) {
    val capture = screen.capture
    Column(
        modifier = blockPointer(Modifier.fillMaxWidth()),
        verticalArrangement = Arrangement.spacedBy(CLASSIC_GAP),
        horizontalAlignment = Alignment.Start,
    ) {
        // Resume is always drawn. Without a captured RESUME entry it falls back to a fixed label,
        // and its click always goes to screen::resume, never to an entry's press.
        val resume = capture.entry(PauseSlot.RESUME)
        // remember(screen) keeps the position callback and click handler as the same objects
        // across recompositions, renewing them only when the screen changes.
        ClassicButton(
            label = resume?.label ?: "Back to Game",
            modifier = Modifier
                .fillMaxWidth()
                // Reports where the resume button ends up on screen.
                .onGloballyPositioned(remember(screen) {
                    { coordinates: LayoutCoordinates ->
                        screen.ingestClassicRect(FocusKey.SLOT_RESUME, coordinates.toRect())
                    }
                }),
            accent = true,
            onClick = remember(screen) { screen::resume },
        )
        ClassicRow {
            ClassicTopRow(capture = capture)
        }
        ClassicRow {
            ClassicMiddleRow(layout = layout, screen = screen)
        }
        ClassicRow {
            ClassicBottomRow(capture = capture, layout = layout, screen = screen)
        }
        // Quit appears only when the capture has a QUIT entry, and it takes its enabled state,
        // tooltip and action from that entry.
        capture.entry(PauseSlot.QUIT)?.let { quit ->
            ClassicButton(
                label = quit.label,
                modifier = Modifier.fillMaxWidth(),
                enabled = quit.enabled,
                tooltip = quit.tooltip,
                danger = true,
                onClick = quit.press,
            )
        }
    }
}
