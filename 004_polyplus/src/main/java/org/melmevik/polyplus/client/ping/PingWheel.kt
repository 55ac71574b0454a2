package org.melmevik.polyplus.client.ping

import org.melmevik.polyplus.client.gui.WheelOverlay
import org.melmevik.polyplus.client.gui.WheelSession

/**
 * Opens the ping wheel.
 */
object PingWheel {
    fun open(): Boolean {
        // The hit under the crosshair, resolved once when the wheel opens.
        val target = PingTargeting.raycast(1f)
        // Whether pings are shared with the party, sampled once at open.
        val relay = PartyPings.sharesPings()
        // Clicks and the readout reuse the target and relay captured above, so turning while the
        // wheel is held never retargets. The return value is whatever WheelOverlay.open reports.
        return WheelOverlay.open(
            WheelSession(
                layer = PingInput::isWheelHeld,
                onClick = { slot -> PingInput.sendFromWheel(WHEEL_KINDS[slot], target) },
                readout = { session -> PingWheelContent(session, target, relay) }
            )
        )
    }
}
