package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import org.melmevik.polyplus.client.gui.lobbyshell.localRootSize

/** The avatar tag, placed at the pause stage's tag position and laid out against the root size. */
@Composable
private fun BoxScope.AvatarTag(where: String) {
    val frame by rememberFrame()
    val root = localRootSize.current
    // Keyed on frame so PauseStage's tag position is re-read whenever frame changes; without the
    // key the first position would stay fixed.
    val spot = remember(frame) { Offset(PauseStage.tagX, PauseStage.tagY) }
    val anchor = Modifier.align(Alignment.TopStart)
    // Measures the card loosely and places it at the tag spot within the root area.
    val travel: MeasureScope.(Measurable, Constraints) -> MeasureResult = remember(spot, root) {
        { m, c ->
            val p = m.measure(c.copy(minWidth = 0, minHeight = 0))
            // Reports the full root size rather than the card's, so the placement offset counts
            // from the root's top-left corner.
            layout(root.width.toInt(), root.height.toInt()) {
                // toInt truncates toward zero, so a tag x of 12.9 places at 12.
                p.place(spot.x.toInt(), spot.y.toInt())
            }
        }
    }
    AvatarTagCard(where, anchor.layout(travel))
}
