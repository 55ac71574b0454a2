/*
 * Runs a full-mesh voice chat for one party over a single EOS P2P socket, from joining a party
 * through to playing mixed audio. start() opens a speaker and launches a loop that keeps a media
 * pass current. sync() is then called with the member list to open or close peer connections.
 * handlePacket() consumes inbound HELLO, AUDIO and STATE frames, and checks each HELLO pass
 * off-thread before a peer counts as accepted. onCapture() encodes microphone frames and sends
 * them to every accepted peer. mixInto() pulls decoded frames from each peer's jitter buffer into
 * an interleaved stereo output, and stop() tears all shared state down.
 */
package org.melmevik.polyplus.client.party

import io.github.jaredmdobson.concentus.OpusEncoder
import java.nio.ByteBuffer
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.eos.EosP2PSocketId
import org.melmevik.polyplus.client.network.eos.EosProductUserId
import org.melmevik.polyplus.client.network.eos.EosSdkBridge
import org.melmevik.polyplus.client.network.http.PartyApi
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager

/**
 * Peer-to-peer party voice over an EOS P2P socket: each party member connects
 * directly to every other one. Audio is sent as sequenced Opus frames and played
 * back through a per-peer jitter buffer; a voice pass authenticates each connection.
 */
object PartyMesh {

    private val LOGGER = LogManager.getLogger()

    /** EOS P2P socket id used for party voice traffic. */
    val SOCKET = EosP2PSocketId("polyplus-party-voice")

    // Wire framing: [type][version][prefix][body]; AUDIO prefix is [seqHi][seqLo][flags],
    // STATE prefix is [flags], HELLO has no prefix.
    private const val VERSION: Byte = 1
    private const val HELLO: Byte = 1  // UTF-8 media pass
    private const val AUDIO: Byte = 2  // flags bit0 = silence
    private const val STATE: Byte = 3  // flags bits: 0 muted, 1 deafened

    /** How recently a peer's audio must have arrived to count as speaking. */
    private const val SPEAKING_MS = 300L
    /**
     * The pass is refreshed this long before it expires; this is also the assumed lifetime when no
     * expiry can be found.
     */
    private const val PASS_REFRESH_EARLY_MS = 60_000L
    /**
     * This is the floor on the refresh wait and the back-off after a failed pass request.
     */
    private const val PASS_RETRY_MS = 15_000L
    /**
     * An initiator resends HELLO to a peer that is not yet accepted once this long has passed
     * since the last send.
     */
    private const val HELLO_RETRY_MS = 5_000L

    /**
     * Keyed by the raw puid string. Each entry holds per-peer handshake state and that peer's
     * jitter buffer.
     */
    private val peers = ConcurrentHashMap<String, Peer>()

    @Volatile private var bridge: EosSdkBridge? = null
    @Volatile private var partyId: String? = null
    /** Our current media pass, presented to peers in HELLO packets. */
    @Volatile private var pass: String? = null
    /** Member puids we should mesh with (sync() keeps this current). */
    @Volatile private var wanted: Set<String> = emptySet()
    @Volatile private var passJob: Job? = null
    @Volatile private var speaker: VoiceStream? = null
    @Volatile private var encoder: OpusEncoder = PartyAudio.encoder()
    /**
     * This is the outgoing 16-bit sequence number; it wraps from 65535 back to 0 and is written
     * big-endian in each AUDIO prefix.
     */
    @Volatile private var seq = 0
    /**
     * True while the last captured frame was transmitted, so exactly one silence frame follows the
     * end of speech.
     */
    @Volatile private var sending = false

    /** Puid -> mix settings, applied by the mixer. */
    @Volatile var mix: Map<String, PeerMix> = emptyMap()
    /**
     * While set, incoming audio is dropped and the mixer empties every jitter buffer instead of
     * mixing.
     */
    @Volatile var deafened = false
    @Volatile var outputGain = 1f
    /**
     * These are the last muted/deafened flags sent. They are replayed to each newly accepted peer
     * and used to skip unchanged updates.
     */
    private var lastState = 0

    val running: Boolean get() = partyId != null

    // -- lifecycle ------------------------------------------------------------

    fun start(party: String) {
        // Calling start again for the same party keeps the current session; a different party
        // first tears the old one down.
        if (partyId == party) return
        stop()
        partyId = party
        encoder = PartyAudio.encoder()
        seq = 0
        speaker = PartyAudio.openSpeaker(PartyVoiceSettings.outputDevice(), ::mixInto)
        if (speaker == null) LOGGER.warn("Party voice has no speaker; you won't hear your party")
        passJob = PolyPlusClient.SCOPE.launch { keepPass(party) }
    }

    fun stop() {
        // Returning when no party is active makes repeated stop calls harmless.
        val was = partyId ?: return
        partyId = null
        passJob?.cancel()
        passJob = null
        pass = null
        speaker?.stop()
        speaker = null
        val eos = bridge
        for (peer in peers.values) eos?.closeConnection(SOCKET, peer.puid)
        peers.clear()
        wanted = emptySet()
        LOGGER.info("Stopped peer-to-peer party voice for party {}", was)
    }

    /** Fetch a media pass now and refresh it shortly before expiry. */
    private suspend fun keepPass(party: String) {
        // The loop ends when the coroutine is cancelled by stop() or when a different party
        // replaces this one.
        while (currentCoroutineContext().isActive && partyId == party) {
            PartyApi.voicePass().onSuccess { fresh ->
                pass = fresh.pass
                // Present the refreshed pass to every current peer.
                for (peer in peers.values) sendHello(peer, force = true)
                // Expiry comes from the pass itself, or else from the server's ISO timestamp, or
                // else is assumed to be one lead time from now.
                val expiry = VoicePassVerifier.expiresAt(fresh.pass)
                    ?: runCatching { Instant.parse(fresh.expiresAt).toEpochMilli() }.getOrNull()
                    ?: (System.currentTimeMillis() + PASS_REFRESH_EARLY_MS)
                // For example, an expiry 10 minutes away gives a 9-minute wait. The fallback
                // expiry gives 0, which is raised to the 15-second floor.
                val wait = maxOf(PASS_RETRY_MS, expiry - System.currentTimeMillis() - PASS_REFRESH_EARLY_MS)
                delay(wait)
            }.onFailure { e ->
                LOGGER.warn("Could not get a party voice pass", e)
                delay(PASS_RETRY_MS)
            }
        }
    }

    // -- mesh management -------------------------------------------------------

    /**
     * Converge the mesh toward [members] (puid -> online). Deterministic: the
     * lower puid initiates, so pairs never connect twice.
     */
    fun sync(members: Map<String, Boolean>) {
        // Bridge identity is compared, so a new bridge instance re-registers the request handler
        // and starts the peer map afresh.
        if (partyId == null) return
        val current = P2PSessionManager.activeBridge
        if (current !== bridge) {
            // Bridge changed; drop our peers and let the mesh rebuild.
            peers.clear()
            bridge = current
            current?.addConnectionRequestHandler(SOCKET, ::onConnectionRequest)
        }
        val eos = current ?: return
        val local = eos.localUser?.raw ?: return
        wanted = members.keys

        // Peers that are missing from members or marked offline are removed, and their connections
        // are closed.
        for (gone in peers.keys.filterNot { members[it] == true }) {
            peers.remove(gone)?.let { eos.closeConnection(SOCKET, it.puid) }
        }

        val now = System.currentTimeMillis()
        for ((puid, online) in members) {
            // Peers are only initiated toward higher puids (string order). A remote with a lower
            // puid arrives through onConnectionRequest instead.
            if (!online || puid == local || local >= puid) continue
            val peer = peers.getOrPut(puid) { Peer(EosProductUserId(puid), initiator = true) }
            // The HELLO is skipped once the peer is accepted, or while the last HELLO is under 5
            // seconds old.
            if (peer.helloSentAt != 0L && (peer.accepted || now - peer.helloSentAt <= HELLO_RETRY_MS)) continue
            // The connection is accepted only on first contact. If no pass is held yet,
            // helloSentAt stays 0, so the next sync retries both steps.
            if (peer.helloSentAt == 0L) eos.acceptConnection(SOCKET, peer.puid)
            sendHello(peer, force = true)
        }
    }

    /** Incoming connections we didn't initiate (the remote has the lower puid). */
    private fun onConnectionRequest(remote: EosProductUserId) {
        val eos = bridge ?: return
        val local = eos.localUser?.raw ?: return
        // The request is accepted only during a session, from a current member, and only when the
        // remote's puid sorts below ours.
        if (partyId == null || remote.raw !in wanted || remote.raw >= local) {
            LOGGER.info("Ignoring a party voice connection from {}", remote)
            return
        }
        val peer = Peer(remote, initiator = false)
        // A fresh Peer replaces any existing entry for that puid, resetting its accepted state.
        peers[remote.raw] = peer
        eos.acceptConnection(SOCKET, remote)
        sendHello(peer, force = true)
    }

    private fun sendHello(peer: Peer, force: Boolean) {
        val eos = bridge ?: return
        val token = pass ?: return
        // With force false, a HELLO is sent only if none has been sent to this peer before.
        if (!force && peer.helloSentAt != 0L) return
        peer.helloSentAt = System.currentTimeMillis()
        eos.sendPacket(SOCKET, peer.puid, frame(HELLO, token.toByteArray(Charsets.UTF_8)),
            EosSdkBridge.PacketReliability.ReliableOrdered)
    }

    // -- wire ------------------------------------------------------------------

    private fun frame(type: Byte, body: ByteArray, prefix: Int = 0, prefixBytes: Int = 0): ByteBuffer {
        val buf = ByteBuffer.allocate(2 + prefixBytes + body.size)
        buf.put(type).put(VERSION)
        when (prefixBytes) {
            1 -> buf.put(prefix.toByte())
            // For AUDIO, prefix is (seq shl 8) or flags. With seq 0x1234 and flags 1, prefix
            // 0x123401 is written as bytes 12 34 01.
            3 -> buf.putShort((prefix shr 8).toShort()).put(prefix.toByte())
        }
        buf.put(body)
        // Flipping sets the limit to the bytes written, so the packet spans exactly the frame.
        buf.flip()
        return buf
    }

    /** @return true if the packet was ours. */
    fun handlePacket(received: EosSdkBridge.Received): Boolean {
        if (received.socket != SOCKET) return false
        // Packets on this socket are always reported as handled, even when dropped for having no
        // session, a short header or an unknown peer.
        val party = partyId ?: return true
        val data = received.data
        if (data.remaining() < 2) return true
        val type = data.get()
        if (data.get() != VERSION) return true // unknown wire version
        val peer = peers[received.remote.raw] ?: return true
        when (type) {
            HELLO -> {
                val token = String(ByteArray(data.remaining()).also(data::get), Charsets.UTF_8)
                // While one verification is in flight, further HELLOs from the same peer are
                // dropped.
                if (peer.verifying) return true
                peer.verifying = true
                // The verification runs in a coroutine, so accepted only changes after this call
                // has returned.
                PolyPlusClient.SCOPE.launch {
                    val ok = VoicePassVerifier.verify(token, party, received.remote.raw)
                    peer.verifying = false
                    if (!ok) {
                        LOGGER.warn("Rejected a party voice pass from {}", received.remote)
                        return@launch
                    }
                    val first = !peer.accepted
                    peer.accepted = true
                    // On first acceptance the non-initiating side presents its own pass once.
                    if (first && !peer.initiator) sendHello(peer, force = false)
                    // On first acceptance the peer receives our current mute/deafen flags.
                    if (first) sendStateTo(peer)
                }
            }
            AUDIO -> {
                if (!peer.accepted || data.remaining() < 3) return true
                // The two bytes are masked to unsigned and joined big-endian; bytes 0x12 0x34 give
                // seq 4660.
                val seq = ((data.get().toInt() and 0xFF) shl 8) or (data.get().toInt() and 0xFF)
                val silence = (data.get().toInt() and 0x01) == 1
                val opus = ByteArray(data.remaining()).also(data::get)
                // Audio is discarded rather than buffered when there is no speaker, we are
                // deafened, or the mix silences this peer.
                if (speaker != null && !deafened && mix[received.remote.raw]?.silenced != true) {
                    peer.jitter.push(seq, silence, opus)
                }
            }
            STATE -> {
                if (!peer.accepted || data.remaining() < 1) return true
                val flags = data.get().toInt()
                peer.remoteMuted = (flags and 0x01) != 0
                peer.remoteDeafened = (flags and 0x02) != 0
            }
        }
        return true
    }

    fun sendState(muted: Boolean, deafened: Boolean) {
        // For example, muted and deafened gives 0x03 and only deafened gives 0x02.
        val flags = (if (muted) 0x01 else 0) or (if (deafened) 0x02 else 0)
        if (flags == lastState) return
        lastState = flags
        for (peer in peers.values) if (peer.accepted) sendStateTo(peer)
    }

    private fun sendStateTo(peer: Peer) {
        val eos = bridge ?: return
        eos.sendPacket(SOCKET, peer.puid,
            frame(STATE, ByteArray(0), prefix = lastState, prefixBytes = 1),
            EosSdkBridge.PacketReliability.ReliableOrdered)
    }

    // -- audio -----------------------------------------------------------------

    fun onCapture(frame: ShortArray, transmit: Boolean) {
        if (partyId == null) return
        val eos = bridge ?: return
        // When the user is not transmitting and the previous frame was not sent either, nothing
        // goes out.
        if (!transmit && !sending) return
        val silence = !transmit
        sending = transmit
        // The end of speech is signalled by encoding 960 zero samples flagged as silence.
        val pcm = if (silence) ShortArray(960) else frame
        // If encoding fails or yields no bytes, the frame is dropped without using up a sequence
        // number.
        val length = try {
            encoder.encode(pcm, 0, 960, encoded, 0, encoded.size)
        } catch (_: Throwable) {
            0
        }
        if (length <= 0) return

        // The encoded bytes are copied because the encoded buffer is shared by every call.
        val body = encoded.copyOf(length)
        val seq = seq
        this.seq = (this.seq + 1) and 0xFFFF
        val flags = if (silence) 0x01 else 0x00
        for (peer in peers.values) {
            if (!peer.accepted) continue
            // Audio uses unreliable delivery; the receiver's jitter buffer orders frames by seq.
            eos.sendPacket(SOCKET, peer.puid, frame(AUDIO, body, prefix = (seq shl 8) or flags, prefixBytes = 3),
                EosSdkBridge.PacketReliability.UnreliableUnordered)
        }
    }

    /** Whether any peer has been accepted to send to. */
    fun hasListeners(): Boolean = peers.values.any { it.accepted }

    /** Puids whose voice arrived within [SPEAKING_MS]. */
    fun speaking(): Set<String> {
        val now = System.currentTimeMillis()
        // A peer counts as speaking if its buffer took audio under 300 ms ago.
        return peers.values.filter { now - it.jitter.lastAudioAt < SPEAKING_MS }
            .mapTo(HashSet()) { it.puid.raw }
    }

    /** Puids we have an authenticated line to. */
    fun connected(): Set<String> =
        peers.values.filter { it.accepted }.mapTo(HashSet()) { it.puid.raw }

    // -- mixer -------------------------------------------------------------------

    private const val SQRT2 = 1.4142135f

    /**
     * The output is interleaved stereo: sample i of each peer's mono frame goes to out[2i] (left)
     * and out[2i+1] (right).
     */
    private fun mixInto(out: ShortArray) {
        if (deafened) {
            for (peer in peers.values) peer.jitter.clear()
            return
        }
        val master = outputGain
        for (peer in peers.values) {
            val pcm = peer.jitter.next() ?: continue
            // A peer with no entry in mix uses a default PeerMix.
            val setting = mix[peer.puid.raw] ?: PeerMix(1f, 0f, false)
            if (setting.silenced) continue
            val gain = setting.gain * master
            if (gain <= 0f) continue
            val pan = setting.pan.coerceIn(-1f, 1f)
            // Together these lines give constant-power panning with left = gain·√(1−pan) and right
            // = gain·√(1+pan). Pan 0 gives both sides gain × 1, and pan 1 gives left 0 and right
            // gain × 1.414.
            val gainL = gain * sqrt((1f - pan) / 2f) * SQRT2
            val gainR = gain * sqrt((1f + pan) / 2f) * SQRT2
            for (i in pcm.indices) {
                val sample = pcm[i]
                out[i * 2] = clamp(out[i * 2] + sample * gainL)
                out[i * 2 + 1] = clamp(out[i * 2 + 1] + sample * gainR)
            }
        }
    }

    /**
     * The value is truncated toward zero and then saturated, so 40000.7 becomes 32767 and -40000
     * becomes -32768.
     */
    private fun clamp(value: Float): Short =
        value.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()

    /**
     * This scratch output for Opus encoding is reused by every onCapture call.
     */
    private val encoded = ByteArray(1000)

    /**
     * initiator records whether we opened the connection, in which case the remote puid is higher
     * than ours.
     */
    private class Peer(val puid: EosProductUserId, val initiator: Boolean) {
        @Volatile var accepted = false
        @Volatile var verifying = false
        // 0 means no HELLO has been sent yet. Otherwise it holds the epoch-millisecond time of the
        // last HELLO, which drives the 5-second resend.
        @Volatile var helloSentAt = 0L
        @Volatile var remoteMuted = false
        @Volatile var remoteDeafened = false
        val jitter = JitterBuffer()
    }
}
