/*
 * bundles one open wheel's callbacks and body with a RadialMenuState made once per session, which
 * HudRadialMenu hands to the menu.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import org.melmevik.design.ui.components.RadialMenuInput
import org.melmevik.design.ui.components.RadialMenuState

/** one open radial wheel: its hold check, callbacks, body and menu state. */
class WheelSession(
    /** true while the wheel should stay open */
    val held: () -> Boolean,
    /** the settle callback, handed the picked index */
    val onPick: (Int) -> Unit,
    /** optional scroll handler */
    val onScroll: ((Int) -> Unit)? = null,
    /** the wheel body, bound to this session */
    val content: @Composable (WheelSession) -> Unit,
) {
    val state = RadialMenuState()
    /**
     * starts as Steered and only module code can set it; HudRadialMenu wires its callbacks only
     * when this is Pointer.
     */
    var input: RadialMenuInput = RadialMenuInput.Steered
        internal set
}
