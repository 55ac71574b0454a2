/*
 * draws the HUD radial wheel for one WheelSession: the session supplies the menu state, input mode
 * and scroll handler, and a select or dismiss goes back to WheelOverlay.settle with true or false.
 * the look comes from the two alpha constants plus the shared glass and pixel-ratio settings.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.melmevik.design.ui.components.RadialMenu
import org.melmevik.design.ui.components.RadialMenuDefaults
import org.melmevik.design.ui.components.RadialMenuInput
import org.melmevik.design.ui.components.RadialMenuItem

// translucency of the wheel surface and of its hub
private const val WHEEL_SURFACE_ALPHA = 0.78f
private const val WHEEL_HUB_ALPHA = 0.88f

/**
 * the shared radial menu for HUD picks. with pointer input a selection settles the session as a pick and a
 * dismiss settles it without one; scrolling is only forwarded with pointer input.
 */
@Composable
internal fun HudRadialMenu(
    items: List<RadialMenuItem>,
    session: WheelSession,
    title: String,
    subtitle: String?,
    below: (@Composable () -> Unit)? = null,
) {
    // with steered input every callback below is null, so RadialMenu itself never settles or
    // scrolls the session.
    val pointer = session.input == RadialMenuInput.Pointer
    // remember keyed on session reuses one lambda per session across recompositions.
    RadialMenu(
        items = items,
        state = session.state,
        onSelect = if (pointer) remember(session) { { WheelOverlay.settle(session, true) } } else null,
        onDismiss = if (pointer) remember(session) { { WheelOverlay.settle(session, false) } } else null,
        centerLabel = title,
        centerSublabel = subtitle,
        input = session.input,
        glass = polyGlassTheme && hudBackdropGlass,
        fillAlpha = WHEEL_SURFACE_ALPHA,
        hubAlpha = WHEEL_HUB_ALPHA,
        palette = RadialMenuDefaults.silent,
        capturePixelRatio = hudPixelRatio,
        onScroll = if (pointer) session.onScroll else null,
        below = below,
    )
}
