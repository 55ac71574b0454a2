package org.melmevik.polyplus.client.ping

import org.melmevik.polyplus.client.gui.WheelOverlay
import org.melmevik.polyplus.client.gui.WheelSession

/** Opens the radial reply wheel for `ping`, kept open while the ping key is held. */
object PingReplyWheel {

    fun open(ping: Ping): Boolean {
        // Read once when the wheel opens, so the content shows the reply held at that moment, not
        // later changes.
        val current = PartyPings.myReply(ping.id)
        return WheelOverlay.open(
            WheelSession(
                held = PingInput::isHeld,
                onPick = { i -> PingInput.replyFromWheel(ping, WHEEL_REPLIES[i]) },
                content = { session -> PingReplyContent(session, ping, current) },
            ),
        )
    }
}
