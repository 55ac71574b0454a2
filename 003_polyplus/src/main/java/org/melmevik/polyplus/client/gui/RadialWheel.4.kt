package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

@Composable
private fun WheelSlot(
    entry: RadialWheelEntry,
    hovered: Boolean,
    sector: Float,
    index: Int,
    pop: State<Float>,
    outer: Dp,
    inner: Dp,
    square: Boolean,
    ratio: Float,
) {
    val theme = OneConfigTheme.current
    // Hover colour wins even for disabled entries.
    val ink = when {
        hovered -> theme.accentTextColor
        entry.enabled -> theme.textColor
        else -> theme.textColorSecondary
    }
    val mid = midAngle(index, sector)
    val dirX = cos(mid).toFloat()
    val dirY = sin(mid).toFloat()
    // Slots sit on the band's centreline.
    val centreline = (outer + inner) / 2
    // Square mode scales the radius by the rim's reach in this direction.
    val radius = if (square) centreline / squareReach(mid) else centreline
    // A wedge's usable width: its chord span less the gaps, capped by the band depth
    // and at least 40dp.
    val span = 2 * centreline * sin(kotlin.math.PI / max(2.0, 360.0 / sector)).toFloat()
    // With sector 90, sin(PI/4) ≈ 0.707, so span ≈ 1.41 × centreline. The max(2.0, …) caps the
    // angle at PI/2, so sectors of 180 or more give the full diameter.
    val wedgeWidth = (span - 2 * WEDGE_GAP - 10.dp)
        .coerceAtMost((outer - inner) * 1.4f).coerceAtLeast(40.dp)
    val size = wheelFont(13.sp, square, ratio)
    Column(
        modifier = Modifier
            .offset {
                IntOffset(
                    (dirX * radius.toPx()).roundToInt(),
                    (dirY * radius.toPx()).roundToInt(),
                )
            }
            .width(wedgeWidth)
            .graphicsLayer {
                // Reading the animated state inside the layer block keeps per-frame changes out of
                // recomposition.
                val progress = pop.value
                scaleX = progress
                scaleY = progress
                // At progress 0 this cancels the offset and pulls the slot back to the wheel
                // centre, so slots fly out as the pop animation runs to 1.
                translationX = -dirX * (1f - progress) * radius.toPx()
                translationY = -dirY * (1f - progress) * radius.toPx()
                // Disabled entries never exceed half opacity.
                alpha = if (entry.enabled) progress else progress / 2
            },
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A custom drawer takes precedence over the plain icon. With neither, only the label row
        // is shown.
        entry.drawIcon?.let { WheelIcon(it, ink, square) }
            ?: entry.icon?.let { ThemedIcon(it, ink, ICON_SIZE) }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            entry.dot?.let { color ->
                Box(
                    Modifier
                        .size(6.dp)
                        .clip(theme.circleShape)
                        .background(color),
                )
            }
            SocialText(
                entry.label, size,
                Modifier.widthIn(max = wedgeWidth),
                color = ink,
                fontWeight = FontWeight.Medium,
                align = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
