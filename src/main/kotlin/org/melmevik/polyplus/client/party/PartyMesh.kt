/*
 * Runs peer-to-peer voice for one party over a dedicated EOS socket: start opens the speaker and
 * launches keepPass, which keeps a voice pass minted and re-presents it in HELLOs, while repeated
 * sync calls reconcile peers with the member list and dial only toward higher puids. handlePacket
 * verifies an incoming HELLO asynchronously and marks the peer accepted; only accepted peers get
 * or deliver AUDIO, STATE and routed packets. onCapture encodes microphone frames and sends them
 * to accepted peers, and the speaker pulls mixInto, which drains each peer's jitter buffer into a
 * panned stereo mix. stop clears the shared state (partyId, pass, peers), and later calls do
 * nothing until start runs again.
 */
package org.melmevik.polyplus.client.party

import java.nio.ByteBuffer
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.coroutineContext
import kotlin.math.sqrt

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.eos.EosP2PSocketId
import org.melmevik.polyplus.client.network.eos.EosProductUserId
import org.melmevik.polyplus.client.network.eos.EosSdkBridge
import org.melmevik.polyplus.client.network.http.PartyApi
import org.melmevik.polyplus.client.network.http.responses.VoiceTransport
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager

/**
 * Full-mesh voice among the members of the active party, carried over a dedicated EOS P2P
 * socket. Each peer is verified with the party voice pass it presents in a HELLO; audio goes
 * out as unreliable unordered sends, HELLO and the remote deafen/mute state as reliable ordered ones.
 *
 * Wire format (every payload):
 * ```
 *   byte 0: type   1 HELLO · 2 AUDIO · 3 STATE
 *   byte 1: wireVersion  (mismatch: ignored)
 *   bytes 2+: type-specific
 * ```
 */
object PartyMesh {
    internal val LOGGER: Logger = LogManager.getLogger()

    /** Party-voice connections use their own EOS socket. */
    val SOCKET = EosP2PSocketId("polyplus-party-voice")

    /** Payload wire version. Bump on any incompatible framing change; mismatches are dropped. */
    private const val VERSION = 1.toByte()

    /**
     * Packet type bytes for byte 0 of the frame; any other value from an accepted peer goes to
     * VoicePackets.route.
     */
    private const val HELLO: Byte = 1
    private const val AUDIO: Byte = 2
    private const val STATE: Byte = 3

    /** "Speaking" window: a peer stays lit this long after its last audio packet. */
    private const val SPEAKING_MS = 300L

    /** Refresh the party voice pass this long before it expires so peers never see a stale one. */
    private const val PASS_REFRESH_EARLY_MS = 60_000L
    /**
     * Wait after a failed pass request, and the shortest wait between pass refreshes.
     */
    private const val PASS_RETRY_MS = 15_000L

    /** Re-send a HELLO that was not accepted within this long. */
    private const val HELLO_RETRY_MS = 5_000L

    /** puid -> peer state. */
    private val peers = ConcurrentHashMap<String, Peer>()

    /** Bridge the peers were accepted on; a change invalidates every stored EOS handle. */
    @Volatile private var bridge: EosSdkBridge? = null

    /**
     * Non-null exactly while the mesh runs; keepPass, sync and handlePacket all stop acting once
     * it changes.
     */
    @Volatile private var partyId: String? = null
    /**
     * Token sent in every HELLO; null until keepPass mints one, so sendHello does nothing before
     * then.
     */
    @Volatile private var pass: String? = null
    /**
     * Every member puid from the last sync, voice on or off; inbound connection requests from
     * outside this set are ignored.
     */
    @Volatile private var wanted: Set<String> = emptySet()
    @Volatile private var passJob: Job? = null

    @Volatile private var speaker: VoiceStream? = null
    /**
     * A new encoder is created on each start.
     */
    @Volatile private var encoder = PartyAudio.encoder()
    /**
     * 16-bit audio sequence counter, reset to 0 on each start.
     */
    @Volatile private var seq = 0
    /**
     * Whether the previous capture frame was transmitted; used to send exactly one flagged silence
     * frame when transmission ends.
     */
    @Volatile private var sending = false

    /** Per-peer mix, replaced wholesale and read by the speaker callback. */
    @Volatile var mix: Map<String, PeerMix> = emptyMap()

    /** True while deafened: no peer audio reaches the speakers (and received audio is dropped). */
    @Volatile var deafened = false
    /** Master output gain applied on top of each peer's gain. */
    @Volatile var outputGain = 1f

    /**
     * Last mute/deafen bitmask broadcast; it is also sent to each peer as soon as that peer is
     * accepted.
     */
    private var lastState = 0

    /** Reused scratch buffers for [onCapture], avoiding a per-frame allocation. */
    private val encoded = ByteArray(1000)
    /**
     * 1005 bytes = 2 header bytes + 3 prefix bytes (u16 sequence and flags) + up to 1000 encoded
     * bytes.
     */
    private val audioFrame = ByteBuffer.allocate(1005)
    /**
     * 960 zero samples, the same frame length passed to the encoder.
     */
    private val silence = ShortArray(960)
    /**
     * Used for peers with no entry in mix: unity gain, centered, not silenced.
     */
    private val DEFAULT_MIX = PeerMix(1f, 0f, false)
    private val SQRT2 = sqrt(2f)

    val running: Boolean get() = partyId != null
    /** True while a speaker is actually open and the mixer renders peer audio. */
    val rendering: Boolean get() = speaker != null

    /**
     * Starts the mesh for [party]: opens the speaker and begins keeping a party voice pass fresh.
     * Idempotent for the same party.
     */
    fun start(party: String) {
        // Calling start again for the running party keeps its peers and speaker as they are.
        if (partyId == party) return
        // Tears down any previous party first so its peers and pass job don't carry over.
        stop()
        partyId = party
        encoder = PartyAudio.encoder()
        seq = 0
        speaker = PartyAudio.openSpeaker(PartyVoiceSettings.outputDevice()) { mixInto(it) }
        if (speaker == null) LOGGER.warn("Party voice has no speaker; you won't hear your party")
        LocalMonitor.restart()
        // The job ends by itself once partyId no longer equals this party.
        passJob = PolyPlusClient.SCOPE.launch { keepPass(party) }
    }

    /** Tears everything down: closes every peer connection and the speaker. Safe when idle. */
    fun stop() {
        // Returns early when idle, so stop after stop is harmless.
        val party = partyId ?: return
        partyId = null
        passJob?.cancel()
        passJob = null
        pass = null
        speaker?.stop()
        speaker = null
        LocalMonitor.restart()
        val current = bridge
        peers.values.forEach { peer ->
            current?.closeConnection(SOCKET, peer.puid)
        }
        peers.clear()
        wanted = emptySet()
        LOGGER.info("Stopped peer-to-peer party voice for party {}", party)
    }

    /** Keeps the party voice pass minted and current for the life of the mesh. */
    internal suspend fun keepPass(party: String) {
        // Both checks are needed: cancelling passJob ends the loop at the next delay, and a party
        // switch ends it at the next check.
        while (coroutineContext.isActive && partyId == party) {
            val result = PartyApi.voicePass()
            val fresh = result.getOrNull()
            if (fresh == null) {
                LOGGER.warn("Could not get a party voice pass", result.exceptionOrNull())
                delay(PASS_RETRY_MS)
                continue
            }
            pass = fresh.pass
            // A changed pass must be presented anew to every peer.
            peers.values.forEach { sendHello(it, force = true) }
            // Expiry comes from the token itself, then from the response's ISO instant, and last
            // from one refresh window from now.
            val expiresAt = VoicePassVerifier.expiresAt(fresh.pass)
                ?: runCatching { Instant.parse(fresh.expiresAt).toEpochMilli() }.getOrNull()
                ?: (System.currentTimeMillis() + PASS_REFRESH_EARLY_MS)
            // Example: a pass expiring in 10 minutes waits 600000 − 60000 = 540000 ms; one
            // expiring in 30 s, or with no known expiry, waits the 15000 ms floor.
            delay(maxOf(PASS_RETRY_MS, expiresAt - System.currentTimeMillis() - PASS_REFRESH_EARLY_MS))
        }
    }

    /**
     * Reconciles peer connections with [members] (puid -> voice on). Idempotent.
     */
    fun sync(members: Map<String, Boolean>) {
        if (partyId == null) return
        val current = P2PSessionManager.activeBridge
        // Reference comparison: any new bridge object, including a change to or from null, resets
        // the peers.
        if (current !== bridge) {
            // A new bridge invalidated every stored EOS handle: start clean and register the handler
            // on the new bridge.
            peers.clear()
            bridge = current
            current?.addConnectionRequestHandler(SOCKET, ::onConnectionRequest)
        }
        // With no bridge, peers stay empty and wanted is left unchanged.
        if (current == null) return
        val local = current.getLocalUser()?.raw ?: return
        // Kept before dialing so onConnectionRequest can gate requests that race this loop.
        wanted = members.keys

        // Drop and close peers that are no longer in the set.
        peers.keys.filter { it !in members }.forEach { puid ->
            val peer = peers.remove(puid) ?: return@forEach
            current.closeConnection(SOCKET, peer.puid)
        }

        val now = System.currentTimeMillis()
        for ((puid, enabled) in members) {
            if (!enabled || puid == local) continue
            // Only the lower-puid side dials; the higher-puid side waits for the lower side's request.
            if (local >= puid) continue
            // The peer is created once and kept across syncs, so its helloSentAt and accepted
            // survive.
            val peer = peers.getOrPut(puid) {
                Peer(EosProductUserId(puid), initiator = true)
            }
            // Skips a peer whose HELLO was sent and which is accepted or was sent at most 5000 ms
            // ago; e.g. sent 3000 ms ago and unaccepted waits, sent 6000 ms ago is resent.
            if (peer.helloSentAt != 0L && (peer.accepted || now - peer.helloSentAt <= HELLO_RETRY_MS)) continue
            // acceptConnection is issued only on the first pass for this peer, before any HELLO
            // has been stamped.
            if (peer.helloSentAt == 0L) {
                current.acceptConnection(SOCKET, peer.puid)
            }
            // (Re)send HELLO until the peer is accepted.
            sendHello(peer, force = true)
        }
    }

    /** An inbound connection request on [SOCKET]: accept it only from a party member with a
     * lower puid (the deterministic dialer) and present our pass. */
    internal fun onConnectionRequest(remote: EosProductUserId) {
        val current = bridge ?: return
        val local = current.getLocalUser()?.raw ?: return
        // Mirror of the dialing rule in sync: only a member whose puid sorts below ours may
        // connect to us.
        if (partyId == null || remote.raw !in wanted || remote.raw >= local) {
            LOGGER.info("Ignoring a party voice connection from {}", remote)
            return
        }
        // A fresh, unaccepted Peer replaces any earlier entry for this puid.
        val peer = Peer(remote, initiator = false)
        peers[remote.raw] = peer
        current.acceptConnection(SOCKET, remote)
        sendHello(peer, force = true)
    }

    /** Presents the current party voice pass to [peer] (no-op while no pass has been minted). */
    internal fun sendHello(peer: Peer, force: Boolean) {
        val current = bridge ?: return
        val token = pass ?: return
        // With force false, a HELLO already sent is not repeated; this is the reply path after
        // verifying the remote's HELLO.
        if (!force && peer.helloSentAt != 0L) return
        peer.helloSentAt = System.currentTimeMillis()
        val body = token.toByteArray(Charsets.UTF_8)
        current.sendPacket(
            SOCKET, peer.puid, frame(HELLO, body),
            EosSdkBridge.PacketReliability.ReliableOrdered
        )
    }

    /** Builds a `[type][version][prefix][body]` payload; [prefixBytes] is 0, 1 (the low byte of
     * [prefix]) or 3 (`prefix shr 8` as a u16, then the low byte of [prefix]). */
    private fun frame(type: Byte, body: ByteArray, prefix: Int = 0, prefixBytes: Int = 0): ByteBuffer {
        // Example: a STATE frame with prefixBytes 1 and an empty body is 3 bytes: type, version,
        // flag byte.
        val buffer = ByteBuffer.allocate(2 + prefixBytes + body.size)
        buffer.put(type).put(VERSION)
        when (prefixBytes) {
            1 -> buffer.put(prefix.toByte())
            // Big-endian: prefix 0x010201 (sequence 0x0102, flag 1) is written as bytes 01 02 01.
            3 -> buffer.putShort((prefix shr 8).toShort()).put(prefix.toByte())
        }
        buffer.put(body)
        buffer.flip()
        return buffer
    }

    /**
     * Inbound packet. Returns true when the packet arrived on [SOCKET] (consumed), false when
     * it belongs to another socket.
     */
    fun handlePacket(received: EosSdkBridge.Received): Boolean {
        if (received.socket != SOCKET) return false
        val party = partyId ?: return true
        val data = received.data
        // Too short to hold type and version; still reported as consumed because it arrived on
        // SOCKET.
        if (data.remaining() < 2) return true
        val type = data.get()
        if (data.get() != VERSION) return true
        // Packets from puids without a Peer entry are dropped, which also covers connections that
        // sync or stop removed.
        val peer = peers[received.remote.raw] ?: return true
        when (type) {
            HELLO -> {
                val token = ByteArray(data.remaining()).also { data.get(it) }
                    .toString(Charsets.UTF_8)
                // A HELLO arriving during verification is dropped; the sender's retry in sync
                // presents it again later.
                if (peer.verifying) return true
                peer.verifying = true
                PolyPlusClient.SCOPE.launch {
                    try {
                        // Verification runs off the receive path and checks the token against both
                        // this party and the sending puid.
                        if (VoicePassVerifier.verify(token, party, received.remote.raw)) {
                            peer.accepted = true
                            // Order matters: our HELLO goes out before the STATE so the remote can
                            // accept us before the state arrives.
                            sendHello(peer, force = false)
                            sendStateTo(peer)
                        } else {
                            LOGGER.warn("Party voice pass from {} did not verify", received.remote)
                        }
                    } finally {
                        peer.verifying = false
                    }
                }
            }
            AUDIO -> {
                if (!peer.accepted || data.remaining() < 3) return true
                // Reads the big-endian u16 sequence that onCapture writes, then the flags byte.
                val seq = ((data.get().toInt() and 0xFF) shl 8) or (data.get().toInt() and 0xFF)
                val flags = data.get().toInt()
                val opus = ByteArray(data.remaining()).also { data.get(it) }
                // Received audio is dropped wholesale while deafened: nothing plays and the
                // queue cannot grow behind the muted speaker.
                if (speaker != null && !deafened && mix[received.remote.raw]?.silenced != true) {
                    // Bit 0 of flags marks the silence frame that ends a talk spurt.
                    peer.jitter.push(seq, flags and 1 == 1, opus)
                }
            }
            STATE -> {
                if (!peer.accepted || data.remaining() < 1) return true
                val flags = data.get().toInt()
                // Bit layout matches sendState: bit 0 muted, bit 1 deafened.
                peer.remoteMuted = flags and 0x1 != 0
                peer.remoteDeafened = flags and 0x2 != 0
            }
            else -> {
                // Other types from a verified peer go to the shared voice packet router.
                if (!peer.accepted) return true
                // Type and version were already consumed, so the two header bytes are rebuilt
                // before routing the full frame.
                val framed = ByteArray(2 + data.remaining())
                framed[0] = type
                framed[1] = VERSION
                data.get(framed, 2, framed.size - 2)
                VoicePackets.route(received.remote.raw, framed, VoiceTransport.P2p)
            }
        }
        return true
    }

    /** Broadcasts an already-framed packet to every verified peer. */
    fun broadcast(packet: ByteArray) {
        val current = bridge ?: return
        peers.values.forEach { peer ->
            if (!peer.accepted) return@forEach
            // A fresh wrap per peer gives each send its own position over the same array.
            current.sendPacket(
                SOCKET, peer.puid, ByteBuffer.wrap(packet),
                EosSdkBridge.PacketReliability.UnreliableUnordered
            )
        }
    }

    /** Sends an already-framed packet to ONE verified peer. */
    fun sendTo(puid: String, packet: ByteArray) {
        val current = bridge ?: return
        val peer = peers[puid] ?: return
        if (!peer.accepted) return
        current.sendPacket(
            SOCKET, peer.puid, ByteBuffer.wrap(packet),
            EosSdkBridge.PacketReliability.UnreliableUnordered
        )
    }

    /** Broadcasts the local deafen/mute state as a bitmask (bit 0 muted, bit 1 deafened) when
     * it changed. */
    fun sendState(muted: Boolean, deafened: Boolean) {
        // Example: muted and deafened gives 0x1 or 0x2 = 3.
        val flags = (if (muted) 0x1 else 0) or (if (deafened) 0x2 else 0)
        // lastState starts at 0, so reporting neither muted nor deafened first sends nothing.
        if (flags == lastState) return
        lastState = flags
        peers.values.filter { it.accepted }.forEach(::sendStateTo)
    }

    /** Sends the current local deafen/mute state to one peer. */
    internal fun sendStateTo(peer: Peer) {
        val current = bridge ?: return
        // Sent reliable and ordered so the latest state is not lost behind an earlier one.
        current.sendPacket(
            SOCKET, peer.puid, frame(STATE, ByteArray(0), prefix = lastState, prefixBytes = 1),
            EosSdkBridge.PacketReliability.ReliableOrdered
        )
    }

    /**
     * Capture callback: encodes one frame and sends it to every verified peer. While not
     * transmitting nothing is sent, except one silence frame flagged as the last one right
     * after transmission stops.
     */
    fun onCapture(frame: ShortArray, transmit: Boolean) {
        if (partyId == null) return
        val current = bridge ?: return
        // Example: transmit going true to false passes once with sending true, sends a flagged
        // silence frame and clears sending; the next silent call returns here.
        if (!transmit && !sending) return
        val flagged = !transmit
        sending = transmit
        val pcm = if (flagged) silence else frame
        // An encoder exception counts as length 0 and drops the frame without sending.
        val length = runCatching { encoder.encode(pcm, 0, 960, encoded, 0, encoded.size) }
            .getOrDefault(0)
        if (length <= 0) return
        val sequence = seq
        // Wraps after 65535 back to 0, matching the two bytes on the wire.
        seq = (seq + 1) and 0xFFFF
        // Same layout frame uses with prefixBytes 3: sequence in the upper 16 bits, flag in the
        // low byte.
        val prefix = (sequence shl 8) or (if (flagged) 1 else 0)
        // The frame buffer is reused and rewound before each send.
        audioFrame.clear()
        audioFrame.put(AUDIO).put(VERSION)
            .putShort((prefix shr 8).toShort()).put(prefix.toByte())
        audioFrame.put(encoded, 0, length)
        audioFrame.flip()
        peers.values.forEach { peer ->
            if (!peer.accepted) return@forEach
            // Rewinding restores position 0 so every peer is sent the whole frame.
            audioFrame.rewind()
            current.sendPacket(
                SOCKET, peer.puid, audioFrame,
                EosSdkBridge.PacketReliability.UnreliableUnordered
            )
        }
    }

    /** True when at least one verified peer is connected. */
    fun hasListeners(): Boolean = peers.values.any { it.accepted }

    /** Puids whose audio arrived within [SPEAKING_MS]. */
    fun speaking(): Set<String> {
        val now = System.currentTimeMillis()
        // A peer counts as speaking for 300 ms after its jitter buffer last recorded audio.
        return peers.values.filter { now - it.jitter.lastAudioAt < SPEAKING_MS }
            .mapTo(HashSet()) { it.puid.raw }
    }

    /** Puids with a verified mesh connection right now. */
    fun connected(): Set<String> = peers.values.filter { it.accepted }.mapTo(HashSet()) { it.puid.raw }

    /** Speaker callback: sums peer audio into [out], adds the local monitor's shared mix and
     * hands the result to the echo reference. */
    internal fun mixInto(out: ShortArray) {
        mixPeers(out)
        LocalMonitor.mixShared(out)
        EchoReference.rendered(out)
    }

    /** Sums every ready peer frame into the interleaved stereo [out]. */
    private fun mixPeers(out: ShortArray) {
        // Deafening is checked here as well as in handlePacket, because audio queued before
        // deafening would otherwise still play.
        if (deafened) {
            // Drop queued audio so un-deafening does not play a backlog.
            peers.values.forEach { it.jitter.clear() }
            return
        }
        val master = outputGain
        for (peer in peers.values) {
            val pcm = peer.jitter.next() ?: continue
            val settings = mix[peer.puid.raw] ?: DEFAULT_MIX
            if (settings.silenced) continue
            val level = settings.gain * master
            if (level <= 0f) continue
            // Equal-power pan: the squared channel gains sum to a constant, and center gives
            // unity on both channels.
            val pan = settings.pan.coerceIn(-1f, 1f)
            // Example: pan 0 gives √0.5·√2 = 1 on both channels; pan 1 gives 0 left and √2 ≈ 1.414
            // right, so gainL² + gainR² stays 2·level².
            val gainL = level * sqrt((1f - pan) / 2f) * SQRT2
            val gainR = level * sqrt((1f + pan) / 2f) * SQRT2
            for (i in pcm.indices) {
                val sample = pcm[i].toFloat()
                // Mono sample i is added into interleaved slots 2i (left) and 2i+1 (right), on top
                // of peers already mixed.
                out[i * 2] = clamp(out[i * 2] + sample * gainL)
                out[i * 2 + 1] = clamp(out[i * 2 + 1] + sample * gainR)
            }
        }
    }

    /**
     * Truncates toward zero, then clamps to the 16-bit range; e.g. 40000.7 becomes 32767.
     */
    private fun clamp(value: Float): Short = value.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()

    /** One mesh peer. [accepted] flips true once its party voice pass verified. */
    class Peer(val puid: EosProductUserId, val initiator: Boolean) {
        // Set only after VoicePassVerifier.verify succeeds; every send and every AUDIO/STATE
        // receive checks it.
        @Volatile var accepted = false
        /** A verification is already running for this peer: a duplicate HELLO must not start a
         * second concurrent verification that could double-accept. */
        @Volatile var verifying = false
        /** When our HELLO was last sent (0 = never). */
        @Volatile var helloSentAt = 0L
        @Volatile var remoteMuted = false
        @Volatile var remoteDeafened = false
        // Reordering queue fed by handlePacket and drained once per speaker callback by mixPeers.
        val jitter = JitterBuffer()
    }
}
