// Stand-in for OneConfig's fading edges (the maker's library, not served): the content fades into
// [color] over [height] at the top while it is scrolled down and at the bottom while more lies below.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

fun Modifier.fadingEdges(scroll: ScrollState, color: Color, height: Dp): Modifier = drawWithContent {
    drawContent()
    val edge = height.toPx().coerceAtMost(size.height / 2)
    if (scroll.value > 0) {
        drawRect(Brush.verticalGradient(listOf(color, Color.Transparent), 0f, edge), size = Size(size.width, edge))
    }
    if (scroll.value < scroll.maxValue) {
        val top = size.height - edge
        drawRect(Brush.verticalGradient(listOf(Color.Transparent, color), top, size.height), Offset(0f, top), Size(size.width, edge))
    }
}
