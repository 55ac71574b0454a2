package org.melmevik.polyplus.client.gui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import org.melmevik.polyplus.client.gui.usableSize

@Composable
private fun ColumnScope.ShellPanelColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .weight(1f)
            .fillMaxWidth()
    ) {
        content()
    }
}

@Composable
private fun BoxWithConstraintsScope.RootSizeContent(
    measured: MutableState<IntSize>,
    content: @Composable BoxScope.(Float, Float) -> Unit,
) {
    val density = LocalDensity.current

    // Until a size has been measured, fall back to the constraints converted to pixels.
    val measurement = measured.value
    // A zero dimension counts as unmeasured, so each axis falls back on its own; a 0x600
    // measurement uses the constraint width with the measured height.
    val measuredWidth = measurement.width.takeIf { it > 0 }?.toFloat()
    val measuredHeight = measurement.height.takeIf { it > 0 }?.toFloat()

    // maxWidth is in dp, so multiplying by density gives pixels, e.g. 400dp at density 2.0 is
    // 800px.
    val widthPx = measuredWidth ?: (maxWidth.value * density.density)
    val heightPx = measuredHeight ?: (maxHeight.value * density.density)

    // If usableSize rejects the size, content is not composed this pass.
    if (usableSize(widthPx, heightPx)) content(widthPx, heightPx)
}

/**
 * Stores the size reported by the root's size-change callback.
 */
private fun rootSizeMeasured(measured: MutableState<IntSize>, size: IntSize) {
    measured.value = size
}

@Composable
private fun PageViewportBox(content: @Composable androidx.compose.foundation.layout.BoxScope.() -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
    ) {
        content()
    }
}
