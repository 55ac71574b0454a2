package org.melmevik.polyplus.events

import org.melmevik.oneconfig.api.event.v1.events.Event
import org.melmevik.polyplus.client.network.websocket.ClientboundPacket

/** Posted on the event bus for each packet the backend's websocket sends. */
class WebSocketMessage(val packet: ClientboundPacket) : Event
