package org.melmevik.polyplus.client.gui.serveredit

import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth

/**
 * Lays the fields out on the left and the preview on the right. The fields are measured first,
 * and the preview is sized to their height, but never less than [minHeight].
 */
internal class DialogBodyPolicy(private val minHeight: Dp) : MultiContentMeasurePolicy {
    /** What is left for the fields once the icon and its gap have their width. */
    private fun IntrinsicMeasureScope.fieldsWidth(width: Int) =
        if (width == Int.MAX_VALUE) width else (width - PreviewWidth.roundToPx() - BodyGap.roundToPx()).coerceAtLeast(0)

    /** Width taken by the preview and its gap. */
    private fun IntrinsicMeasureScope.sideWidth() = PreviewWidth.roundToPx() + BodyGap.roundToPx()

    /**
     * Intrinsic widths include the preview and its gap, so a content-sized parent leaves room
     * beside the widest field.
     */
    override fun IntrinsicMeasureScope.minIntrinsicWidth(measurables: List<List<IntrinsicMeasurable>>, height: Int) =
        (measurables[0].maxOfOrNull { it.minIntrinsicWidth(height) } ?: 0) + sideWidth()

    override fun IntrinsicMeasureScope.maxIntrinsicWidth(measurables: List<List<IntrinsicMeasurable>>, height: Int) =
        (measurables[0].maxOfOrNull { it.maxIntrinsicWidth(height) } ?: 0) + sideWidth()

    /**
     * Fields are asked at the width measure will give them, so wrapping text reports its real
     * height; the floor matches measure.
     */
    override fun IntrinsicMeasureScope.minIntrinsicHeight(measurables: List<List<IntrinsicMeasurable>>, width: Int) =
        maxOf(
            measurables[0].maxOfOrNull { it.minIntrinsicHeight(fieldsWidth(width)) } ?: 0,
            minHeight.roundToPx(),
        )

    override fun IntrinsicMeasureScope.maxIntrinsicHeight(measurables: List<List<IntrinsicMeasurable>>, width: Int) =
        maxOf(
            measurables[0].maxOfOrNull { it.maxIntrinsicHeight(fieldsWidth(width)) } ?: 0,
            minHeight.roundToPx(),
        )

    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        // The preview never gets more than the offered width.
        val previewWidth = PreviewWidth.roundToPx().coerceAtMost(constraints.maxWidth)
        // An unbounded maxWidth passes through unchanged; otherwise 400 px offered, with 140 px
        // for preview and gap, leaves 260 px.
        val fieldsWidth = fieldsWidth(constraints.maxWidth)

        // The fields are free to be as tall as they ask to be; the row is as tall as the better of
        // those and the frame's floor.
        val fields = measurables[0].map {
            it.measure(Constraints(if (fieldsWidth == Constraints.Infinity) 0 else fieldsWidth, fieldsWidth))
        }
        val width = if (constraints.hasBoundedWidth) constraints.maxWidth
        else constraints.constrainWidth((fields.maxOfOrNull { it.width } ?: 0) + sideWidth())
        val height = maxOf(fields.maxOfOrNull { it.height } ?: 0, minHeight.roundToPx())
        // The preview is fixed to the row height so it is exactly as tall as the fields.
        val preview = measurables[1].map { it.measure(Constraints.fixed(previewWidth, height)) }
        return layout(width, constraints.constrainHeight(height)) {
            for (field in fields) field.place(0, 0)
            // Flush with the right edge, so the gap falls between the fields and the preview.
            for (frame in preview) frame.place(width - previewWidth, 0)
        }
    }
}
