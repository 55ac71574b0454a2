package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.onPlaced

@Composable
private fun WheelIcon(
    draw: DrawScope.(size: Size, color: Color) -> Unit,
    ink: Color,
    square: Boolean,
) {
    // Kept across recompositions; square icons record their placement into it.
    val origin = remember { FloatArray(2) }
    val base = Modifier.size(ICON_SIZE)
    // Only square icons capture placement; others pass the array still holding zeros.
    val capture = if (square) {
        Modifier.onPlaced { wheelIconOrigin(origin, it) }
    } else Modifier
    // Origin is read inside drawBehind, so each draw sees the latest placement rather than a value
    // fixed at composition.
    Spacer(
        modifier = base.then(capture).drawBehind { wheelIconDraw(square, origin, draw, ink, this) },
    )
}
