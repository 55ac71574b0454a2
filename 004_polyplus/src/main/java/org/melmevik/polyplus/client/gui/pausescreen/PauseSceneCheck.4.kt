package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.Badge
import org.melmevik.oneconfig.api.ui.v1.components.BadgeStyle
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.lobby.LobbySceneScore
import kotlin.math.roundToInt

private val RING_SIZE = 60.dp
private val RING_TEXT = 17.sp

/** A progress ring around a big number. The ring fills from [progress] in the accent colour
 *  when given, otherwise from [total] out of 100 in [tone]; "--" is shown when there is no total. */
@Composable
private fun ScoreRing(
    total: Int?,
    tone: Color,
    diameter: Dp = RING_SIZE,
    text: TextUnit = RING_TEXT,
    progress: Float? = null,
) {
    val track = socialBorderColor
    // An explicit progress wins and is clamped to 0..1. Otherwise total is clamped to 0..100, so
    // 150 draws a full ring, 42 sweeps 0.42 × 360 = 151.2°, and a null total draws no arc.
    val fraction = progress?.coerceIn(0f, 1f) ?: ((total ?: 0).coerceIn(0, 100) / 100f)
    val arcTone = if (progress == null) tone else OneConfigTheme.accent
    Box(Modifier.size(diameter), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val stroke = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round)
            // The arc rect is inset by half the 4dp stroke on every side. That is 4dp less in size
            // and 2dp off the corner, so the centred stroke stays inside the canvas.
            val arcSize = Size(size.width - 4.dp.toPx(), size.height - 4.dp.toPx())
            val topLeft = Offset(2.dp.toPx(), 2.dp.toPx())
            // Faint full-circle track, then a sweep-from-top arc in the ring's tone.
            drawArc(color = track, startAngle = -90f, sweepAngle = 360f, useCenter = false,
                topLeft = topLeft, size = arcSize, style = stroke)
            drawArc(color = arcTone, startAngle = -90f, sweepAngle = 360f * fraction, useCenter = false,
                topLeft = topLeft, size = arcSize, style = stroke)
        }
        // The number always comes from total, even when progress drives the arc.
        Text(
            text = total?.toString() ?: "--",
            color = if (total == null) OneConfigTheme.current.mutedText else socialTextPrimary,
            style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium, fontSize = text),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

/** A small hairline badge used as a profile tag. */
@Composable
private fun ProfileTag(text: String) {
    Badge(text = text, style = BadgeStyle.Hairline)
}

/**
 * A category with no max counts as fully met (1.0), so weakest never picks it. 3 of 4 gives 0.75,
 * which is not below the 0.75 cut.
 */
private fun share(category: LobbySceneScore.Category) =
    if (category.max > 0.0) category.points / category.max else 1.0

/** Rounded percentage points of the overall score this category could add if it were maxed out. */
private fun gain(category: LobbySceneScore.Category, breakdown: LobbySceneScore.Breakdown) =
    if (breakdown.max > 0.0) ((category.max - category.points) / breakdown.max * 100).roundToInt() else 0

/** Up to two weak categories (below 75% and able to add at least a point), largest shortfall
 *  first. Empty when no category qualifies. */
private fun weakest(b: LobbySceneScore.Breakdown): List<LobbySceneScore.Category> =
    b.categories
        .filter { share(it) < 0.75 && gain(it, b) >= 1 }
        .sortedByDescending { it.max - it.points }
        .take(2)

/** A short hint per category key, falling back to one built from the category's label. */
private fun tipFor(category: LobbySceneScore.Category): String = when (category.key) {
    "built" -> "Build something nearby to score higher"
    "variety" -> "More kinds of blocks in view"
    "lights" -> "Add some lights"
    "relief" -> "Hills or slopes nearby add interest"
    "flat" -> "Stand somewhere flatter"
    "dry" -> "Move away from big bodies of water"
    "sky" -> "Move out from under trees and roofs"
    "cave" -> "Find a cave with pools, glow or plants"
    "room" -> "Try a bigger room"
    else -> "Improve ${category.label.lowercase()} to score higher"
}
