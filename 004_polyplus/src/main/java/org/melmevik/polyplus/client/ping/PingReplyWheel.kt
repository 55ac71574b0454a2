/*
 * Opens a wheel session for replying to one ping. Opening sets the reply as held, committing slot
 * index sends WHEEL_REPLIES[index] through PingInput, and the content shows the reply recorded
 * when the wheel opened.
 */
package org.melmevik.polyplus.client.ping

import org.melmevik.polyplus.client.gui.WheelOverlay
import org.melmevik.polyplus.client.gui.WheelSession

/** The quick-reply wheel for answering an ally's ping. */
object PingReplyWheel {

    /** Opens the reply wheel for [ping]; returns whether it opened. */
    fun open(ping: Ping): Boolean {
        val current = PartyPings.myReply(ping.id) // our current reply, shown by the wheel content
        return WheelOverlay.open(
            WheelSession(
                open = { PingInput.setReplyHeld(true) },
                commit = { index -> PingInput.replyFromWheel(ping, WHEEL_REPLIES[index]) },
                content = { session -> PingReplyContent(session, ping, current) }
            )
        )
    }
}
