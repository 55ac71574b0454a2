/*
 * Builds the Scene Check block from a SceneTrigger. A blocked reason, when present, becomes a
 * neutral verdict and dims the whole face. Otherwise the verdict, score and progress come from the
 * scene's spot state. Opening and pressing are taken from the trigger unchanged, and the dimming
 * does not stop the press.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.widgets.WidgetSize
import org.melmevik.polyplus.client.lobby.LobbySpotState

@Composable
/**
 * Scene Check, the scored result when there is one and the blocking reason when there is not.
 * The block dims while blocked, and whether it opens is the scene trigger's call.
 */
fun SceneCheckWidget(scene: SceneTrigger) {
    // usable is true only when blocked is null. It controls both the dimming and whether the
    // chevron appears.
    val usable = scene.blocked == null
    val done = scene.spot as? LobbySpotState.Done
    // A blocked reason wins over any spot verdict and is always shown with the neutral tone.
    val v = scene.blocked?.let { Verdict(it, Tone.NEUTRAL) } ?: verdict(scene.spot, done)
    // total is null unless the spot is Done and its report and breakdown are both present.
    val total = done?.report?.breakdown?.total
    val tone = toneColor(v.tone)
    val dim = OneConfigTheme.current.disabledAlpha
    // The layer lambda is remembered per usable and dim value, so it is rebuilt only when one of
    // them changes. For example, with disabledAlpha 0.4, a blocked scene draws at alpha 0.4.
    val area: GraphicsLayerScope.() -> Unit = remember(usable, dim) {
        {
            alpha = if (usable) 1f else dim
        }
    }
    WidgetFace(
        WidgetSize.BLOCK.height,
        Modifier.graphicsLayer(area),
        "Scene check",
        scene.open,
        scene.press,
    ) { lit ->
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = WIDGET_INSET),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // While the spot is working, the score is passed as null so the ring shows progress
            // instead of a stale total.
            ScoreRing(
                score = if (working(scene.spot)) null else total,
                tone = tone,
                ringDp = BLOCK_RING,
                textDp = BLOCK_RING_TEXT,
                progress = progress(scene.spot),
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    "Scene check",
                    style = OneConfigTheme.current.typography.label.copy(fontWeight = FontWeight.Medium),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
                // A neutral verdict takes the muted text colour, and any other tone uses its own
                // colour. The text wraps to at most two lines.
                Text(
                    v.text,
                    color = if (v.tone == Tone.NEUTRAL) OneConfigTheme.current.mutedText else tone,
                    style = OneConfigTheme.current.typography.small,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The chevron is drawn only when usable. It turns primary while lit and muted
            // otherwise.
            if (usable) PauseGlyph(asset("chevron-right"), if (lit) socialTextPrimary else OneConfigTheme.current.mutedText, 16.dp)
        }
    }
}
