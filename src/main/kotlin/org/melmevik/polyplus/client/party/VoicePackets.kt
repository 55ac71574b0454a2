/*
 * Routes incoming voice packets from a peer to the soundboard handler or the link measurement
 * handlers, based on the packet's first byte.
 */
package org.melmevik.polyplus.client.party

import org.melmevik.polyplus.client.network.http.responses.VoiceTransport
import org.melmevik.polyplus.client.party.soundboard.SoundboardStream

/**
 * The kinds of voice packet, given by a packet's first byte, and the protocol revision in its second.
 */
object VoicePackets {
    /** The protocol revision every packet carries after its kind; packets with any other revision are dropped. */
    const val VERSION: Byte = 1

    /**
     * First-byte values for each packet kind.
     */
    const val SOUNDBOARD: Byte = 4
    const val PING: Byte = 5
    const val PONG: Byte = 6

    /** Hands a packet to its handler by kind, ignoring short packets and other revisions. */
    fun route(puid: String, packet: ByteArray, transport: VoiceTransport) {
    // Handlers get the whole packet, both header bytes included, and kinds that match no branch
    // are dropped without notice.
    if(packet.size < 2 || packet[ 1 ] != VERSION) return
        when (packet[0]) {
            SOUNDBOARD -> SoundboardStream.receive(puid, packet)
            PING -> VoiceLinks.onPing(puid, packet, transport)
            PONG -> VoiceLinks.onPong(puid, packet)
            else -> {}
        }
    }
}
