/*
 * Routes party-related packets from websocket messages to PlayTogether, running each PlayTogether
 * call on the main thread through ClientPlatform.runOnMain; any other packet is ignored.
 */
package org.melmevik.polyplus.client.party

import org.melmevik.oneconfig.api.event.v1.events.Event
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.client.network.websocket.ClientboundPacket
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.events.WebSocketMessage

class EarlyInitializeEventHandler : EventHandler<WebSocketMessage>() {
    override fun handle(event: WebSocketMessage): Boolean {
        // The packet is captured here, and PlayTogether runs later on the main thread rather than
        // on the thread delivering the message.
        when (val packet = (event as WebSocketMessage).packet) {
            is ClientboundPacket.PlayTogetherStarted -> ClientPlatform.runOnMain { PlayTogether.onStarted(packet) }
            is ClientboundPacket.PlayTogetherUpdated -> ClientPlatform.runOnMain { PlayTogether.onUpdated(packet) }
            is ClientboundPacket.PlayTogetherEnded -> ClientPlatform.runOnMain {
                PlayTogether.onEnded(packet.id, packet.reason)
            }
            is ClientboundPacket.SessionInviteReceived -> ClientPlatform.runOnMain {
                PlayTogether.onSessionInvite(packet.inviteId, packet.sessionId)
            }
            else -> Unit
        }
        // Returns false for every packet, including the ones it handled.
        return false
    }

    override fun getEventClass() = WebSocketMessage::class.java
}
