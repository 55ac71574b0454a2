// Stand-in for the maker's immediate-mode draw context (org.melmevik.compose, not served): the
// shapes a node canvas draws, on the Compose draw scope it runs in.
package org.melmevik.compose.render

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import org.melmevik.compose.backend.asComposeImageBitmap

class RenderContext(private val scope: DrawScope) {
    fun save() = scope.drawContext.canvas.save()

    fun restore() = scope.drawContext.canvas.restore()

    fun clipRRect(x: Float, y: Float, w: Float, h: Float, radius: Float) =
        scope.drawContext.canvas.clipPath(Path().apply { addRoundRect(RoundRect(x, y, x + w, y + h, CornerRadius(radius))) })

    fun image(bitmap: PolyBitmap, x: Float, y: Float, w: Float, h: Float, quality: FilterQuality) =
        scope.drawImage(
            bitmap.asComposeImageBitmap(), dstOffset = IntOffset(x.toInt(), y.toInt()),
            dstSize = IntSize(w.toInt(), h.toInt()), filterQuality = quality.compose,
        )

    fun rect(x: Float, y: Float, w: Float, h: Float, color: PolyColor, radius: Float) =
        scope.drawRoundRect(color.toColor(), Offset(x, y), Size(w, h), CornerRadius(radius))

    fun rectStroke(x: Float, y: Float, w: Float, h: Float, color: PolyColor, width: Float, radius: Float) =
        scope.drawRoundRect(color.toColor(), Offset(x, y), Size(w, h), CornerRadius(radius), Stroke(width))

    fun line(x1: Float, y1: Float, x2: Float, y2: Float, color: PolyColor, width: Float) =
        scope.drawLine(color.toColor(), Offset(x1, y1), Offset(x2, y2), width)
}
