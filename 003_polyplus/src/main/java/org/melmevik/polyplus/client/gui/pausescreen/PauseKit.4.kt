package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.gui.socialTextPrimary

/**
 * A one-line status readout: a two-bar pause glyph while paused or a round dot otherwise,
 * followed by the state's label and its optional detail.
 */
@Composable
fun PauseStateLine(state: PauseState) {
    // One colour is shared by the glyph and the dot, so paused reads muted and running reads as
    // success.
    val dot = if (state.paused) mutedText else socialSuccessColor
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (state.paused) {
            // Two 2dp bars with a 2dp gap make a 6dp-wide glyph.
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                repeat(2) {
                    Box(
                        modifier = Modifier
                            .width(2.dp)
                            .height(10.dp)
                            .background(dot),
                    )
                }
            }
        } else {
            Box(modifier = Modifier.size(8.dp).background(dot, OneConfigTheme.current.circleShape))
        }
        Label(state.label, fontSize = 12.sp, color = if (state.paused) mutedText else socialTextPrimary, weight = FontWeight.Medium)
        state.detail?.let {
            Label(it, fontSize = 12.sp, color = mutedText)
        }
    }
}

/** Pause state, read on every composition but only replaced when the frame bucket, the label or the detail changes. */
@Composable
fun rememberPauseState(): PauseState {
    val frame by rememberFrame()
    val state = PauseWorld.state()
    // Keys are the frame divided by 100,000,000, the label and the detail. Frames 250,000,000 and
    // 299,999,999 share bucket 2. A change to any other field, such as paused, shows only once one
    // of these keys changes.
    return remember(frame / 100_000_000L, state.label, state.detail) { state }
}

/** Place classification, cached against a coarse frame bucket so it isn't recomputed every frame. */
@Composable
fun rememberPlace(): PausePlace {
    val frame by rememberFrame()
    // PauseWorld.place() runs only when frame / 1,000,000,000 changes, a bucket ten times coarser
    // than the one for pause state.
    return remember(frame / 1_000_000_000L) { PauseWorld.place() }
}
