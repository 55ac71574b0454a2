// Stand-in for OneConfig's progress bar (the maker's library, not served): a rounded track, the
// done part (progress or value, 0 to 1) filled in the accent (or given) colour, the rest in the
// inactive (background) colour; across, or up from the bottom when vertical.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun ProgressBar(
    progress: Float = 0f,
    modifier: Modifier = Modifier,
    inactiveColor: Color? = null,
    height: Dp = 4.dp,
    value: Float? = null,
    size: ControlSize? = null,
    foregroundColor: Color? = null,
    progressColor: Color? = foregroundColor,
    backgroundColor: Color? = null,
    borderColor: Color? = null,
    direction: Orientation = Orientation.Horizontal,
) {
    val theme = OneConfigTheme.current
    val done = (value ?: progress).coerceIn(0f, 1f)
    val thickness = size?.let { it.height / 4 } ?: height
    val track = if (direction == Orientation.Vertical) modifier.width(thickness) else modifier.height(thickness)
    Box(
        track.clip(CircleShape).background(backgroundColor ?: inactiveColor?.copy(alpha = 0.3f) ?: theme.control)
            .then(if (borderColor != null) Modifier.border(1.dp, borderColor, CircleShape) else Modifier),
        contentAlignment = Alignment.BottomStart,
    ) {
        val fill = if (direction == Orientation.Vertical) Modifier.fillMaxWidth().fillMaxHeight(done) else Modifier.fillMaxHeight().fillMaxWidth(done)
        Box(fill.background(progressColor ?: theme.primary))
    }
}
