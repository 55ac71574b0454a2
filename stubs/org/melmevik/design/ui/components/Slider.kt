// Stand-in for org.melmevik.design's slider (the maker's library, not served): a track filled up to
// the value, dragged or clicked along to set it within the range, snapped to the step; letting go
// reports the end of the change.
package org.melmevik.design.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun Slider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    valueStep: Float = 0f,
    onValueChangeFinished: () -> Unit = {},
    enabled: Boolean = true,
) {
    val theme = OneConfigTheme.current
    val change = rememberUpdatedState(onValueChange)
    val finish = rememberUpdatedState(onValueChangeFinished)
    val span = (valueRange.endInclusive - valueRange.start).takeIf { it > 0f } ?: 1f
    fun at(x: Float, width: Int): Float {
        val raw = valueRange.start + (x / width.coerceAtLeast(1)).coerceIn(0f, 1f) * span
        return if (valueStep > 0f) (valueRange.start + ((raw - valueRange.start) / valueStep).roundToInt() * valueStep).coerceIn(valueRange) else raw
    }
    val input = if (!enabled) Modifier else Modifier
        .pointerInput(valueRange, valueStep) { detectTapGestures { change.value(at(it.x, size.width)); finish.value() } }
        .pointerInput(valueRange, valueStep) {
            detectDragGestures(onDragEnd = { finish.value() }) { point, _ -> change.value(at(point.position.x, size.width)) }
        }
    Box(modifier.height(16.dp).then(input), contentAlignment = Alignment.CenterStart) {
        Box(Modifier.fillMaxWidth().height(4.dp).clip(CircleShape).background(theme.control))
        Box(Modifier.fillMaxWidth(((value - valueRange.start) / span).coerceIn(0f, 1f)).height(4.dp).clip(CircleShape).background(theme.primary))
    }
}
