package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import org.melmevik.oneconfig.api.ui.v1.components.RadialMenuState

/**
 * One open wheel. Each session owns a fresh [RadialMenuState].
 */
class WheelSession(
    /** A picker's key is held. Checked each frame; releasing picks the hovered item. */
    val held: () -> Boolean,
    /** Fired when the wheel closes with a pick, with the chosen index (never < 0). */
    val onPick: (Int) -> Unit,
    /** Mouse-wheel notches while open (-1 up, +1 down); null = the wheel swallows and ignores it. */
    val onScroll: ((Int) -> Unit)? = null,
    val content: @Composable (WheelSession) -> Unit,
) {
    /**
     * Each session gets its own state, so hover and steering never carry over to the next wheel.
     */
    val state: RadialMenuState = RadialMenuState()
}
