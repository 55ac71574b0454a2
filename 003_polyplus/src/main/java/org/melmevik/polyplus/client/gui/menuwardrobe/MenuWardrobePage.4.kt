/*
 * Private helpers behind the wardrobe page: a no-op disposable effect result, a recomposition
 * entry that calls WardrobePage again with adjusted change flags, thin inline setters that forward
 * to the status, selection and wheel-slot writers, and a canvas shadow drawer. The setters add no
 * logic beyond the call each one wraps.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection

/**
 * createWardrobeDisposable returns this, and disposing it does nothing, so the effect has nothing
 * to release.
 */
private class WardrobeContentOnDispose : DisposableEffectResult {
    override fun dispose() {}
}

/**
 * Calls WardrobePage again with the same callbacks and composer, setting the lowest bit of changed
 * before it goes through updateChangedFlags.
 */
private fun wardrobePageUpdater(
    onBack: () -> Unit,
    onMarketplace: () -> Unit,
    changed: Int,
    composer: Composer?,
    force: Int,
) = WardrobePage(onBack, onMarketplace, composer, updateChangedFlags(changed or 0x1))

/**
 * Ignores the scope and builds a new no-op result on each call.
 */
private fun createWardrobeDisposable(effect: DisposableEffectScope): DisposableEffectResult = WardrobeContentOnDispose()

@Suppress("NOTHING_TO_INLINE")
private inline fun wardrobeContentStatusSetter(statusDelegate: MutableState<String>, value: String) {
    setWardrobeStatus(statusDelegate, value)
}

@Suppress("NOTHING_TO_INLINE")
private inline fun wardrobeContentSelectionSetter(selectionDelegate: MutableState<WardrobeSelection>, value: WardrobeSelection) {
    setWardrobeSelection(selectionDelegate, value)
}

@Suppress("NOTHING_TO_INLINE")
private inline fun wardrobeContentWheelSetter(wheelSlotDelegate: MutableState<Int?>, value: Int?) {
    setWardrobeWheelSlot(wheelSlotDelegate, value)
}

@Suppress("NOTHING_TO_INLINE")
private inline fun wardrobeContentSecondStatusSetter(statusDelegate: MutableState<String>, value: String) {
    // Has the same target as wardrobeContentStatusSetter, since both write through
    // setWardrobeStatus.
    setWardrobeStatus(statusDelegate, value)
}

// Draws a soft dark elliptical shadow near the bottom of the canvas.
private fun DrawScope.drawWardrobeGlow() {
    // For example, a 400x300 canvas gives center (200, 258) and radius 68, so the oval spans x 132
    // to 268 and y 243 to 273.
    val center = Offset(size.width / 2f, size.height * 0.86f)
    val radius = size.width * 0.34f / 2f
    // The gradient is a circle of radius 68, but the oval is only 30 tall, so its top and bottom
    // edges cut through still-dark parts of the gradient.
    drawOval(
        brush = Brush.radialGradient(
            colorStops = arrayOf(0f to Color.Black.copy(alpha = 0.55f), 1f to Color.Transparent),
            center = center,
            radius = radius,
        ),
        topLeft = Offset(center.x - radius, center.y - size.height * 0.05f),
        size = Size(radius * 2f, size.height * 0.05f * 2f),
    )
}
