package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialTextPrimary

// The scene check's ring button on the pause screen (PauseSceneCheck's SceneWidget): a round
// button whose ring shows the running check's progress, with a glyph in the middle.

/** How a ring reads its value; the scene ring is always determinate. */
enum class RingStyle { Determinate }

/** A ring's value: a progress from 0 to 1, or none (no arc). */
data class RingReading(val progress: Float?, val style: RingStyle)

/** The ring's colours, from the theme. */
object CalloutColors {
    val ACCENT: Color @Composable get() = OneConfigTheme.accent
    val ACCENT_DIM: Color @Composable get() = OneConfigTheme.accent.copy(alpha = 0.45f)
    val DANGER: Color @Composable get() = socialDangerText
    val TEXT: Color @Composable get() = socialTextPrimary
    val TEXT_SECONDARY: Color @Composable get() = OneConfigTheme.current.mutedText
}

/** The spot button's hints. */
object Legal {
    const val SPOT_BUTTON_HINT = "Scene check: see how this spot scores as a lobby backdrop"
    const val SPOT_BUTTON_HINT_BLOCKED = "Scene check isn't available here right now"
}

/** The ring's glyphs. */
object Icons {
    val Lock = asset("lock-01")
    val Pause = asset("pause-circle")
    val Spot = asset("image-check")
    val SpotOutline = asset("image-01")
}

/** A glyph sized like text. */
@Composable
internal fun Icon(icon: String, size: TextUnit, color: Color) {
    ThemedIcon(icon, color, with(LocalDensity.current) { size.toDp() })
}

/**
 * A round button: a faint track with an arc for [reading]'s progress in [contentColor] (in
 * [contentDimmedColor] while [restReading]), [content] in the middle. With [settleDivergence] the
 * arc eases to a new reading instead of jumping. No [onClick] leaves it inert.
 */
@Composable
fun CalloutRing(
    reading: RingReading,
    restReading: Boolean,
    size: Dp,
    strokeWidth: Dp,
    onClick: (() -> Unit)?,
    tooltip: String?,
    settleDivergence: Boolean,
    contentColor: Color,
    contentDimmedColor: Color,
    content: @Composable () -> Unit,
) {
    val target = reading.progress?.coerceIn(0f, 1f) ?: 0f
    val fraction = if (settleDivergence) animateFloatAsState(target).value else target
    val arc = if (restReading) contentDimmedColor else contentColor
    val track = socialBorderColor
    TooltipBox(tooltip) {
        Box(
            Modifier.size(size)
                .semantics { contentDescription = tooltip ?: "" }
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(Modifier.fillMaxSize()) {
                val width = strokeWidth.toPx()
                val stroke = Stroke(width = width, cap = StrokeCap.Round)
                val topLeft = Offset(width / 2f, width / 2f)
                val ring = Size(this.size.width - width, this.size.height - width)
                drawArc(track, -90f, 360f, false, topLeft, ring, style = stroke)
                if (reading.progress != null) drawArc(arc, -90f, 360f * fraction, false, topLeft, ring, style = stroke)
            }
            content()
        }
    }
}
