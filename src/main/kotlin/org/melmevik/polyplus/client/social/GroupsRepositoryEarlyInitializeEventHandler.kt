/*
 * Routes incoming websocket packets to the groups repository: received, edited and deleted group
 * messages each go to their matching handler, and any other packet type is ignored.
 */
package org.melmevik.polyplus.client.social

import org.melmevik.oneconfig.api.event.v1.events.Event
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.client.network.websocket.ClientboundPacket
import org.melmevik.polyplus.events.WebSocketMessage

class GroupsRepositoryEarlyInitializeEventHandler : EventHandler<WebSocketMessage>() {
    override fun getEventClass(): Class<WebSocketMessage> = WebSocketMessage::class.java
    override fun handle(event: WebSocketMessage): Boolean {
        when (val message = (event as WebSocketMessage).packet) {
            is ClientboundPacket.GroupMessageReceived -> GroupsRepository.onMessageReceived(message)
            is ClientboundPacket.GroupMessageEdited -> GroupsRepository.onMessageEdited(message)
            is ClientboundPacket.GroupMessageDeleted -> GroupsRepository.onMessageDeleted(message)
            else -> {}
        }
        // Returns false for every packet, whether or not it was routed above.
        return false
    }
}
