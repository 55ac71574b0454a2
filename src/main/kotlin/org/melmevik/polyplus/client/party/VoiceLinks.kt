package org.melmevik.polyplus.client.party

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.melmevik.polyplus.client.network.http.responses.VoiceTransport
import java.nio.ByteBuffer

/**
 * Measures each voice peer's link: every [INTERVAL_MS] a PING goes to every linked peer over the live
 * transport, the peer echoes it as a PONG, and the round trips and the share of pings never answered
 * (of the last [WINDOW]) give a [VoiceLink] per peer, which the party list shows.
 */
object VoiceLinks {
    private const val INTERVAL_MS = 2_000L
    /** A ping still unanswered after this long counts as lost. */
    private const val TIMEOUT_MS = 3_000L
    private const val WINDOW = 10

    private val _links = MutableStateFlow<Map<String, VoiceLink>>(emptyMap())
    val links: StateFlow<Map<String, VoiceLink>> = _links.asStateFlow()

    private class Sent(val seq: Long, val at: Long, var answered: Boolean = false)

    private class Probe {
        val sent = ArrayDeque<Sent>()
        var rtt = -1
    }

    private val probes = HashMap<String, Probe>()
    private var seq = 0L
    private var lastPing = 0L

    /** Once per tick with the live transport and the peers linked over it. */
    @Synchronized
    fun tick(transport: VoiceTransport?, linked: Set<String>) {
        if (transport == null || linked.isEmpty()) return reset()
        probes.keys.retainAll(linked)
        val now = System.currentTimeMillis()
        if (now - lastPing >= INTERVAL_MS) {
            lastPing = now
            val ping = packet(VoicePackets.PING, ++seq)
            for (puid in linked) {
                val probe = probes.getOrPut(puid) { Probe() }
                probe.sent.addLast(Sent(seq, now))
                while (probe.sent.size > WINDOW) probe.sent.removeFirst()
                if (transport == VoiceTransport.P2p) PartyMesh.sendTo(puid, ping)
            }
            // The room's data channel reaches everyone at once.
            if (transport == VoiceTransport.Rtc) RtcVoice.sendData(ping)
        }
        publish(now)
    }

    /** A peer's PING: echo it back as a PONG over the transport it came by. */
    fun onPing(puid: String, packet: ByteArray, transport: VoiceTransport) {
        val pong = packet.copyOf().also { it[0] = VoicePackets.PONG }
        when (transport) {
            VoiceTransport.P2p -> PartyMesh.sendTo(puid, pong)
            VoiceTransport.Rtc -> RtcVoice.sendData(pong)
            else -> Unit
        }
    }

    /** A peer answered one of our pings. */
    @Synchronized
    fun onPong(puid: String, packet: ByteArray) {
        if (packet.size < 2 + Long.SIZE_BYTES) return
        val number = ByteBuffer.wrap(packet, 2, Long.SIZE_BYTES).long
        val probe = probes[puid] ?: return
        val sent = probe.sent.firstOrNull { it.seq == number && !it.answered } ?: return
        sent.answered = true
        probe.rtt = (System.currentTimeMillis() - sent.at).toInt()
        publish(System.currentTimeMillis())
    }

    @Synchronized
    fun reset() {
        probes.clear()
        lastPing = 0L
        _links.value = emptyMap()
    }

    private fun publish(now: Long) {
        _links.value = probes.mapNotNull { (puid, probe) ->
            val settled = probe.sent.filter { it.answered || now - it.at > TIMEOUT_MS }
            if (probe.rtt < 0 && settled.isEmpty()) return@mapNotNull null
            val loss = if (settled.isEmpty()) 0 else settled.count { !it.answered } * 100 / settled.size
            puid to VoiceLink(probe.rtt.coerceAtLeast(0), loss, quality(probe.rtt, loss))
        }.toMap()
    }

    /** Good up to 150 ms and 5 % lost, Fair up to 300 ms and 15 %; never answered is Poor. */
    internal fun quality(rttMillis: Int, lossPercent: Int): LinkQuality = when {
        rttMillis < 0 -> LinkQuality.Poor
        rttMillis <= 150 && lossPercent <= 5 -> LinkQuality.Good
        rttMillis <= 300 && lossPercent <= 15 -> LinkQuality.Fair
        else -> LinkQuality.Poor
    }

    private fun packet(kind: Byte, number: Long): ByteArray =
        ByteBuffer.allocate(2 + Long.SIZE_BYTES).put(kind).put(VoicePackets.VERSION).putLong(number).array()
}
