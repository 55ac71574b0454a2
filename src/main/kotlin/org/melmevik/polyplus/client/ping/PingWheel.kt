/*
 * Opens the ping wheel with the raycast target and the sharing flag captured once at open, so the
 * pick and the wheel's labels use the same values.
 */
package org.melmevik.polyplus.client.ping

import org.melmevik.polyplus.client.gui.WheelOverlay
import org.melmevik.polyplus.client.gui.WheelSession

object PingWheel {
    fun open(): Boolean {
        val target = PingTargeting.raycast(1f)
        val shared = PartyPings.sharesPings()
        return WheelOverlay.open(
            WheelSession(
                held = PingInput::isHeld,
                onPick = { index -> PingInput.sendFromWheel(WHEEL_KINDS[index], target) },
                content = { session -> PingWheelContent(session, target, shared) },
            ),
        )
    }
}
