// Stand-in for OneConfig's packet events (the maker's library, not served): the stand-in ClientPacketListener
// posts Receive for each game packet from the server before the game handles it, as OneConfig's connection hook does.
package org.melmevik.oneconfig.api.event.v1.events

sealed class PacketEvent(val packet: Any) : Event {
    class Receive(packet: Any) : PacketEvent(packet)
}
