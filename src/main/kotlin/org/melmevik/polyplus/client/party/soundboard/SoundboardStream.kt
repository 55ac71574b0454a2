/*
 * Encodes the locally mixed soundboard audio into mono Opus packets with a five-byte header and
 * sends them over the peer mesh or RTC. It also buffers incoming packets per peer and mixes them
 * into stereo output. pump holds the object lock over the encoder, sequence counter and sending
 * flag, and reset clears them under the same lock. receive fills the per-peer jitter buffers in
 * remotes, and mixRemote drains one frame from each, using the volatile mix, deafened and
 * outputGain values.
 */
package org.melmevik.polyplus.client.party.soundboard

import androidx.compose.runtime.internal.StabilityInferred
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusSignal
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt
import org.melmevik.polyplus.client.network.http.responses.VoiceTransport
import org.melmevik.polyplus.client.party.JitterBuffer
import org.melmevik.polyplus.client.party.LocalMonitor
import org.melmevik.polyplus.client.party.PartyMesh
import org.melmevik.polyplus.client.party.PeerMix
import org.melmevik.polyplus.client.party.RtcVoice

@StabilityInferred(parameters = 1)
object SoundboardStream {

    private const val BITRATE = 48_000
    private const val HEADER = 5
    private const val SQRT2 = 1.4142135f

    @Volatile
    var mix: Map<String, PeerMix> = emptyMap()

    @Volatile
    var deafened: Boolean = false

    @Volatile
    var outputGain: Float = 1f

    private val frame = ShortArray(960)
    private val encoded = ByteArray(1000)

    private val remotes = ConcurrentHashMap<String, Remote>()
    private var encoder: OpusEncoder? = null
    /**
     * Wraps at 16 bits, so 65535 is followed by 0.
     */
    private var seq = 0
    /**
     * Records whether the last pump carried audio, so exactly one end-of-stream packet follows
     * when playback stops.
     */
    private var sending = false

    @Synchronized
    fun pump(transport: VoiceTransport?, allowed: Boolean) {
        frame.fill(0)
        val playing = Soundboard.mixOutgoing(frame, allowed && transport != null)
        // If audio plays and then stops, the first silent call still sends a packet flagged as the
        // end, and later silent calls return here.
        if (!playing && !sending) return
        val end = !playing
        sending = playing
        // Zeroes the frame so the final packet carries silence, whatever mixOutgoing left in it.
        if (end) frame.fill(0)

        // Created lazily; after reset sets it to null, the next pump builds a fresh encoder.
        val enc = encoder ?: newEncoder().also { encoder = it }
        val len = runCatching { enc.encode(frame, 0, 960, encoded, 0, encoded.size) }.getOrDefault(0)
        // A failed or empty encode sends nothing and leaves seq unchanged.
        if (len <= 0) return

        // Header: type, version, 16-bit sequence, end-of-stream flag
        val packet = ByteArray(HEADER + len)
        packet[0] = 4
        packet[1] = 1
        packet[2] = (seq shr 8).toByte()
        packet[3] = seq.toByte()
        packet[4] = (if (end) 1 else 0).toByte()
        encoded.copyInto(packet, HEADER, 0, len)
        seq = (seq + 1) and 0xFFFF

        // With a null transport the packet is built and seq advances, but nothing is sent.
        when (transport) {
            VoiceTransport.P2p -> PartyMesh.broadcast(packet)
            VoiceTransport.Rtc -> RtcVoice.sendData(packet)
            else -> Unit
        }
    }

    @Synchronized
    fun reset() {
        sending = false
        encoder = null
        remotes.clear()
    }

    fun receive(puid: String, packet: ByteArray) {
        if (packet.size < HEADER || deafened) return
        val settings = mix[puid] ?: return
        if (settings.silenced) return

        // Rebuilds the big-endian sequence; bytes 0x01 and 0x02 give 258.
        val sequence = ((packet[2].toInt() and 0xFF) shl 8) or (packet[3].toInt() and 0xFF)
        val end = (packet[4].toInt() and 1) == 1
        val opus = packet.copyOfRange(HEADER, packet.size)

        val remote = remotes.getOrPut(puid) { Remote() }
        remote.jitter.push(sequence, end, opus)
        LocalMonitor.wake()
    }

    /**
     * Drops the buffers of peers that are not in the given set.
     */
    fun retain(puids: Set<String>) {
        remotes.keys.retainAll(puids)
    }

    fun mixRemote(out: ShortArray): Boolean {
        if (remotes.isEmpty()) return false
        var contributed = false
        for ((puid, remote) in remotes) {
            // The frame is taken before the silence checks, so a silenced peer's buffer still
            // drains and still counts as contributing.
            val pcm = remote.jitter.next() ?: continue
            contributed = true

            val settings = mix[puid] ?: continue
            if (settings.silenced || deafened) continue
            val gain = settings.gain * outputGain
            if (gain <= 0f) continue

            // Equal-power panning, normalised so centre keeps unit gain
            val pan = settings.pan.coerceIn(-1f, 1f)
            // At pan 0 both sides get gain × 1. At pan 1, left is 0 and right is gain × 1.414.
            val left = gain * sqrt((1f - pan) / 2f) * SQRT2
            val right = gain * sqrt((1f + pan) / 2f) * SQRT2

            // out is interleaved left/right, so it must hold at least twice pcm.size samples.
            var offset = 0
            for (i in pcm.indices) {
                val sample = pcm[i].toFloat()
                out[offset] = clip(out[offset] + sample * left)
                out[offset + 1] = clip(out[offset + 1] + sample * right)
                offset += 2
            }
        }
        return contributed
    }

    /**
     * Truncates toward zero and then clamps, so 40000.7 becomes 32767.
     */
    private fun clip(value: Float): Short = value.toInt().coerceIn(-32768, 32767).toShort()

    /**
     * 48 kHz mono; the encoder takes 960-sample (20 ms) frames.
     */
    private fun newEncoder(): OpusEncoder = OpusEncoder(BITRATE, 1, OpusApplication.OPUS_APPLICATION_AUDIO).apply {
        bitrate = BITRATE
        complexity = 5
        signalType = OpusSignal.OPUS_SIGNAL_MUSIC
    }

    private class Remote {
        val jitter = JitterBuffer()
    }
}
