// Stand-in for org.melmevik.design's radial menu (the maker's library, not served): the items as
// slices of a ring round a hub that names the menu (or the aimed item and its note); the aimed
// slice is lighter, ones that can't be picked are faded. With pointer input the pointer aims, a
// click selects, a right click dismisses and the wheel scrolls pages (unless the game's mouse handler
// took the scroll: it comes consumed); steered menus are aimed and settled by the game through the
// state. The wheel stands in the middle of the space it is given.
package org.melmevik.design.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun RadialMenu(
    items: List<RadialMenuItem>,
    state: RadialMenuState,
    onSelect: (() -> Unit)?,
    onDismiss: (() -> Unit)?,
    centerLabel: String,
    centerSublabel: String? = null,
    input: RadialMenuInput = RadialMenuInput.Pointer,
    glass: Boolean = false,
    fillAlpha: Float = 1f,
    hubAlpha: Float = 1f,
    palette: RadialMenuDefaults.Palette = RadialMenuDefaults.silent,
    capturePixelRatio: Float = 1f,
    onScroll: ((Int) -> Unit)? = null,
    below: (@Composable () -> Unit)? = null,
) {
    state.items = items
    val theme = OneConfigTheme.current
    val reach = RadialMenuState.REACH
    val aimed = state.aimed()
    Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
        Box(
            Modifier.size((reach * 2 + 40).dp).pointerInput(input, items.size) {
                if (input != RadialMenuInput.Pointer) return@pointerInput
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        val at = event.changes.first().position
                        state.aimAt((at.x - size.width / 2f) / density, (at.y - size.height / 2f) / density)
                        when (event.type) {
                            PointerEventType.Press -> if (event.buttons.isSecondaryPressed) onDismiss?.invoke() else onSelect?.invoke()
                            PointerEventType.Scroll -> {
                                val step = event.changes.first().scrollDelta.y
                                if (step != 0f && !event.changes.first().isConsumed) onScroll?.invoke(if (step > 0) 1 else -1)
                            }
                        }
                    }
                }
            },
            contentAlignment = Alignment.Center,
        ) {
            Canvas(Modifier.size((reach * 2).dp)) {
                val sweep = 360f / items.size.coerceAtLeast(1)
                val ring = (reach - RadialMenuState.DEAD_ZONE).dp.toPx()
                val radius = size.minDimension / 2 - ring / 2
                items.forEachIndexed { index, item ->
                    val color = if (index == aimed) palette.aimed else item.color ?: palette.slice
                    drawArc(
                        color.copy(alpha = fillAlpha * if (item.enabled) 1f else 0.5f), -90f - sweep / 2 + index * sweep + 1f, sweep - 2f,
                        false, Offset(size.width / 2 - radius, size.height / 2 - radius), Size(radius * 2, radius * 2), style = Stroke(ring),
                    )
                    // A drawn icon sits in its slice, above where the label is written.
                    item.drawIcon?.let { draw ->
                        val angle = Math.toRadians(index * sweep - 90.0)
                        val side = ring / 2
                        translate(size.width / 2 + radius * cos(angle).toFloat() - side / 2, size.height / 2 + radius * sin(angle).toFloat() - side) {
                            draw(Size(side, side), palette.text)
                        }
                    }
                }
                drawCircle(palette.slice.copy(alpha = hubAlpha), RadialMenuState.DEAD_ZONE.dp.toPx() + 8.dp.toPx())
            }
            val labelRadius = (reach + RadialMenuState.DEAD_ZONE) / 2
            items.forEachIndexed { index, item ->
                val angle = Math.toRadians(index * 360.0 / items.size - 90.0)
                Text(
                    item.label, Modifier.offset((labelRadius * cos(angle)).dp, (labelRadius * sin(angle)).dp),
                    color = palette.text.copy(alpha = if (item.enabled) 1f else theme.disabledAlpha),
                    style = theme.typography.caption, maxLines = 1,
                )
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                val hovered = items.getOrNull(aimed)
                Text(hovered?.label ?: centerLabel, color = palette.text, style = theme.typography.label, maxLines = 1, textAlign = TextAlign.Center)
                (hovered?.note ?: centerSublabel)?.let { Text(it, color = theme.mutedText, style = theme.typography.caption, textAlign = TextAlign.Center) }
            }
        }
        below?.invoke()
    }
}
