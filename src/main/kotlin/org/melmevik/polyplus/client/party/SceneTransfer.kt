/*
 * Moves a party's shared scene file from the leader to members over one P2P socket, using a small
 * framed protocol. A member's fetch sends HELLO with its party pass, then GET with the hash. The
 * leader checks the pass and answers with INFO followed by CHUNK frames, or with MISSING. The
 * member rebuilds the bytes, checks them against the hash and caches them on disk. tick must run
 * repeatedly to register the connection handler, reset state when the party changes and switch off
 * the relay, and handlePacket must be given every received packet.
 */
package org.melmevik.polyplus.client.party

import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileTime
import java.util.HashSet
import java.util.HexFormat
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.fabricmc.loader.api.FabricLoader
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.eos.EosP2PSocketId
import org.melmevik.polyplus.client.network.eos.EosProductUserId
import org.melmevik.polyplus.client.network.eos.EosSdkBridge
import org.melmevik.polyplus.client.network.http.PartyApi
import org.melmevik.polyplus.client.network.p2p.EosStatus
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager

/**
 * Sends the party leader's shared scene to party members over an EOS P2P socket. Members present
 * their party pass before the leader serves them, and a received file is checked against its hash
 * before it is cached on disk.
 */
object SceneTransfer {
    private val LOGGER = LogManager.getLogger()

    val SOCKET = EosP2PSocketId("polyplus-party-scene")

    /**
     * Every frame starts with a kind byte and this version byte, and handlePacket drops frames
     * whose version differs.
     */
    private const val VERSION: Byte = 1
    private const val HELLO: Byte = 1
    private const val GET: Byte = 2
    private const val INFO: Byte = 3
    private const val CHUNK: Byte = 4
    private const val MISSING: Byte = 5

    /**
     * With MAX_BYTES at 1048576, a scene needs at most (1048576 + 999) / 1000 = 1049 chunks, which
     * fits the unsigned short chunk index.
     */
    private const val CHUNK_BYTES = 1000

    // Bounds what a peer may claim to send
    const val MAX_BYTES = 1 shl 20

    /**
     * 32 raw bytes are the 64 hex digits that validHash accepts.
     */
    private const val HASH_BYTES = 32
    /**
     * Size budget for the cache directory, which trim enforces.
     */
    private const val CACHE_BYTES = 32L shl 20
    private const val FETCH_TIMEOUT_MS = 30_000L
    /**
     * fetch will not retry a hash within this long after it failed.
     */
    private const val RETRY_MS = 60_000L
    /**
     * A cached pass is reused only while more than this much time remains before it expires.
     */
    private const val PASS_MARGIN_MS = 60_000L
    /**
     * 30 waits of 100 ms let onGet wait up to about three seconds for a pass to be verified.
     */
    private const val VERIFY_WAITS = 30
    private const val VERIFY_WAIT_MS = 100L

    /**
     * PUIDs whose pass this leader has verified, which is cleared whenever the bridge or the party
     * changes.
     */
    private val verified = ConcurrentHashMap.newKeySet<String>()
    /**
     * Last failure time per hash, read by fetch for its retry delay.
     */
    private val failedAt = ConcurrentHashMap<String, Long>()

    @Volatile private var bridge: EosSdkBridge? = null
    /**
     * Holds at most one fetch at a time, and fail and onChunk clear it. Jobs are compared by
     * identity, so stale callbacks for an older job do nothing.
     */
    @Volatile private var download: Download? = null
    @Volatile private var verifiedParty: String? = null

    @Volatile private var pass: String? = null

    @Volatile private var passParty: String? = null
    @Volatile private var passExpires = 0L
    /**
     * Counts running onGet sends, and tick keeps the relay on while this is above zero.
     */
    private val serving = java.util.concurrent.atomic.AtomicInteger()

    @Volatile private var relayHeldUntil = 0L

    private val cacheDir: Path by lazy {
        FabricLoader.getInstance().gameDir.resolve("polyplus").resolve("lobby").resolve("party-scenes")
    }

    /**
     * Only lowercase hex is accepted, so a hash joined into a cache file name is always 64 hex
     * digits.
     */
    private fun validHash(hash: String): Boolean =
        hash.length == 64 && hash.all { it in '0'..'9' || it in 'a'..'f' }

    fun cached(hash: String): Path? {
        if (!validHash(hash)) return null
        val path = cacheDir.resolve("$hash.nbt.gz")
        return if (Files.isRegularFile(path)) path else null
    }

    /**
     * A new bridge gets the connection handler once, and earlier verifications are dropped with
     * the old bridge.
     */
    fun tick() {
        val current = P2PSessionManager.activeBridge
        if (current != bridge) {
            bridge = current
            verified.clear()
            current?.addConnectionRequestHandler(SOCKET, ::onConnectionRequest)
        }

        val partyId = PartyRepository.party.value?.id
        if (partyId != verifiedParty) {
            verifiedParty = partyId
            verified.clear()
            pass = null
            passExpires = 0
        }

        // The relay goes off only when nothing is being fetched, nothing is being served and any
        // hold from onConnectionRequest has passed.
        if (download == null && serving.get() == 0 && System.currentTimeMillis() > relayHeldUntil) {
            P2PSessionManager.setSceneRelay(false)
        }
    }

    private fun memberPuids(): Set<String> =
        PartyRepository.others().mapNotNullTo(HashSet()) { it.eosProductUserId }

    private fun onConnectionRequest(remote: EosProductUserId) {
        val bridge = this.bridge ?: return
        // Connections are accepted from party members or from the leader of the current download.
        if (remote.raw !in memberPuids() && download?.leader != remote) {
            LOGGER.info("Ignoring a party scene connection from {}", remote)
            return
        }

        // Keeps tick from switching the relay off before this connection is used
        relayHeldUntil = System.currentTimeMillis() + 30_000
        P2PSessionManager.setSceneRelay(PolyPlusConfig.voiceHideIp)
        bridge.acceptConnection(SOCKET, remote)
    }

    fun fetch(leaderPuid: String, hash: String) {
        // Returns quietly if another fetch is running, the hash is malformed, the scene is already
        // cached, EOS is not ready or the hash failed within RETRY_MS.
        if (download != null || !validHash(hash) || cached(hash) != null) return
        if (P2PSessionManager.status.value != EosStatus.Ready) return
        val lastTry = failedAt[hash]
        if (lastTry != null && System.currentTimeMillis() - lastTry < RETRY_MS) return
        val bridge = this.bridge ?: return
        val party = PartyRepository.party.value ?: return

        // The job is published before the coroutine starts, so repeated fetch calls return early
        // at once.
        val job = Download(EosProductUserId(leaderPuid), hash)
        download = job
        PolyPlusClient.SCOPE.launch {
            // The leader only serves members whose party pass it has verified
            val passToken = ownPass(party.id)
            if (passToken == null) {
                fail(job, "no party pass")
                return@launch
            }
            if (PartyRepository.party.value?.id != party.id) {
                fail(job, "left the party")
                return@launch
            }

            P2PSessionManager.setSceneRelay(PolyPlusConfig.voiceHideIp)
            bridge.acceptConnection(SOCKET, job.leader)
            // HELLO goes before GET on the same ordered channel, so the leader receives the pass
            // first, although its check of the pass finishes later.
            bridge.sendPacket(
                SOCKET,
                job.leader,
                frame(HELLO, passToken.toByteArray()),
                EosSdkBridge.PacketReliability.ReliableOrdered,
            )
            bridge.sendPacket(
                SOCKET,
                job.leader,
                frame(GET, hex(hash)),
                EosSdkBridge.PacketReliability.ReliableOrdered,
            )

            // If the job already finished or failed, download no longer equals it and the timeout
            // does nothing.
            delay(FETCH_TIMEOUT_MS)
            if (download == job) fail(job, "timed out")
        }
    }

    /**
     * When VoicePassVerifier gives no expiry, a 120 s lifetime is assumed, so with the 60 s margin
     * such a pass is reused for about one minute.
     */
    private suspend fun ownPass(partyId: String): String? {
        pass?.let { cached ->
            if (passParty == partyId && passExpires - System.currentTimeMillis() > PASS_MARGIN_MS) return cached
        }
        val issued = PartyApi.voicePass().getOrNull() ?: return null
        // The party may have changed while the pass was requested
        if (PartyRepository.party.value?.id != partyId) return null
        pass = issued.pass
        passParty = partyId
        passExpires = VoicePassVerifier.expiresAt(issued.pass) ?: (System.currentTimeMillis() + 120_000)
        return issued.pass
    }

    /**
     * Failing a job that is no longer current does nothing. Otherwise it frees the download slot,
     * records the time for the retry delay and closes the connection.
     */
    private fun fail(job: Download, reason: String) {
        if (download != job) return
        download = null
        failedAt[job.hash] = System.currentTimeMillis()
        LOGGER.warn("Could not get the party scene {}: {}", job.hash.take(12), reason)
        bridge?.closeConnection(SOCKET, job.leader)
    }

    /**
     * Returns false only for other sockets. Every packet on this socket, malformed ones included,
     * counts as handled.
     */
    fun handlePacket(received: EosSdkBridge.Received): Boolean {
        if (received.socket != SOCKET) return false
        val packet = received.data
        if (packet.remaining() < 2) return true
        val kind = packet.get()
        if (packet.get() != VERSION) return true

        when (kind) {
            HELLO -> onHello(received.remote, ByteArray(packet.remaining()).also(packet::get))
            GET -> if (packet.remaining() >= HASH_BYTES) onGet(received.remote, ByteArray(HASH_BYTES).also(packet::get))
            // INFO carries a 4-byte size and a 2-byte chunk count, and the count is read unsigned.
            INFO -> if (packet.remaining() >= 6) onInfo(received.remote, packet.int, packet.short.toInt() and 0xFFFF)
            CHUNK -> if (packet.remaining() >= 2) onChunk(received.remote, packet.short.toInt() and 0xFFFF, packet)
            MISSING -> {
                val job = download
                if (job != null && job.leader == received.remote) fail(job, "the leader no longer shares it")
            }
        }

        return true
    }

    /**
     * Only the leader acts on HELLO, and only for current members. Verification runs in a
     * coroutine, so verified can lag behind the HELLO.
     */
    private fun onHello(remote: EosProductUserId, pass: ByteArray) {
        val party = PartyRepository.party.value ?: return
        if (!PartyRepository.isLeader(party) || remote.raw !in memberPuids()) return

        val passToken = String(pass)
        PolyPlusClient.SCOPE.launch {
            if (VoicePassVerifier.verify(passToken, party.id, remote.raw)) {
                verified.add(remote.raw)
            } else {
                LOGGER.warn("Rejected a party scene pass from {}", remote)
            }
        }
    }

    private fun onGet(remote: EosProductUserId, hashBytes: ByteArray) {
        val bridge = this.bridge ?: return
        // HexFormat gives lowercase hex, which matches the form validHash requires and is what
        // shared.first is compared with.
        val hash = HexFormat.of().formatHex(hashBytes)
        // Incremented before the launch so that tick sees a send in progress immediately.
        serving.incrementAndGet()

        PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
            // The GET can arrive before the HELLO's pass is verified, so wait a little for it
            var waits = 0
            while (remote.raw !in verified && waits++ < VERIFY_WAITS) delay(VERIFY_WAIT_MS)

            val shared = PartyScene.sharedCapture()
            val party = PartyRepository.party.value
            // Every check is repeated after the wait, because membership, leadership or the shared
            // scene may have changed.
            val bytes = if (remote.raw in verified &&
                remote.raw in memberPuids() &&
                party != null &&
                PartyRepository.isLeader(party) &&
                shared != null &&
                shared.first == hash
            ) {
                // A read error and a file over MAX_BYTES both end in MISSING.
                runCatching { Files.readAllBytes(shared.second) }.getOrNull()?.takeIf { it.size <= MAX_BYTES }
            } else {
                null
            }

            if (bytes == null) {
                bridge.sendPacket(SOCKET, remote, frame(MISSING, ByteArray(0)), EosSdkBridge.PacketReliability.ReliableOrdered)
                return@launch
            }

            // Rounds up, so 2500 bytes make (2500 + 999) / 1000 = 3 chunks, the last holding 500
            // bytes.
            val chunks = (bytes.size + CHUNK_BYTES - 1) / CHUNK_BYTES
            bridge.sendPacket(
                SOCKET,
                remote,
                frame(INFO, ByteBuffer.allocate(6).putInt(bytes.size).putShort(chunks.toShort()).array()),
                EosSdkBridge.PacketReliability.ReliableOrdered,
            )
            for (index in 0 until chunks) {
                val from = index * CHUNK_BYTES
                val to = minOf(bytes.size, from + CHUNK_BYTES)
                // A CHUNK payload is a 2-byte index followed by up to CHUNK_BYTES of data.
                val body = ByteBuffer.allocate(2 + to - from).putShort(index.toShort()).put(bytes, from, to - from).array()
                bridge.sendPacket(SOCKET, remote, frame(CHUNK, body), EosSdkBridge.PacketReliability.ReliableOrdered)
            }
            LOGGER.info("Sent the party scene to {} ({} bytes)", remote, bytes.size)
        }.invokeOnCompletion {
            serving.decrementAndGet()
        }
    }

    private fun onInfo(remote: EosProductUserId, size: Int, chunks: Int) {
        val job = download
        if (job == null || job.leader != remote) return
        // The count must match the size, so a size of 2500 needs a count of 3. CHUNK frames that
        // arrive before a valid INFO are dropped because data is still null.
        if (size <= 0 || size > MAX_BYTES || chunks != (size + CHUNK_BYTES - 1) / CHUNK_BYTES) {
            fail(job, "bad size $size")
            return
        }

        job.size = size
        job.data = ByteArray(size)
    }

    /**
     * size stays -1 and data stays null until INFO arrives, and chunks records indexes already
     * written.
     */
    private class Download(val leader: EosProductUserId, val hash: String) {
        var size = -1
        var data: ByteArray? = null
        var received = 0
        val chunks = HashSet<Int>()
    }

    private fun onChunk(remote: EosProductUserId, index: Int, body: ByteBuffer) {
        val job = download
        if (job == null || job.leader != remote) return

        val data = job.data ?: return
        val from = index * CHUNK_BYTES
        val length = body.remaining()
        // Rejects chunks that run past the buffer, are too long or repeat an index. Completion is
        // judged by the byte total, as with 1000 + 1000 + 500 for 2500 bytes.
        if (from + length > data.size || length > CHUNK_BYTES || !job.chunks.add(index)) return

        body.get(data, from, length)
        job.received += length
        if (job.received < data.size) return

        // The slot is freed before store runs, and store's own failures record failedAt.
        download = null
        bridge?.closeConnection(SOCKET, remote)
        // Hash check and disk writes run off the calling thread
        PolyPlusClient.SCOPE.launch(Dispatchers.IO) { store(job, data) }
    }

    private fun store(job: Download, bytes: ByteArray) {
        // A mismatch is recorded in failedAt, so the same hash is not fetched again for RETRY_MS.
        if (PartyScene.sha256(bytes) != job.hash) {
            failedAt[job.hash] = System.currentTimeMillis()
            LOGGER.warn("The party scene {} did not match its hash", job.hash.take(12))
            return
        }

        runCatching {
            Files.createDirectories(cacheDir)
            val dest = cacheDir.resolve("${job.hash}.nbt.gz")
            // The file is written under a temporary name and then moved, so cached never sees a
            // partly written .nbt.gz.
            val temp = cacheDir.resolve("${job.hash}.tmp")
            Files.write(temp, bytes)
            Files.move(temp, dest, StandardCopyOption.REPLACE_EXISTING)
            // The file is marked as newest so that trim keeps it first.
            Files.setLastModifiedTime(dest, FileTime.fromMillis(System.currentTimeMillis()))
            trim()
            LOGGER.info("Cached the party scene {} ({} bytes)", job.hash.take(12), bytes.size)
        }.onFailure {
            failedAt[job.hash] = System.currentTimeMillis()
            LOGGER.warn("Could not cache the party scene", it)
        }
    }

    /**
     * Marks a cached file as recently used for trim, ignoring any error.
     */
    fun touch(path: Path) {
        runCatching { Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis())) }
    }

    /**
     * Walks the files from newest to oldest, adding up sizes, and deletes every file whose running
     * total passes 32 MiB. For sizes of 20, 10 and 5 MiB the totals are 20, 30 and 35, so the 5
     * MiB file goes. Temporary .tmp files are not counted.
     */
    private fun trim() {
        val files = Files.list(cacheDir).use { it.filter { p -> p.toString().endsWith(".nbt.gz") }.toList() }
        var total = 0L
        for (file in files.sortedByDescending { Files.getLastModifiedTime(it).toMillis() }) {
            total += Files.size(file)
            if (total > CACHE_BYTES) Files.deleteIfExists(file)
        }
    }

    private fun hex(hash: String): ByteArray = HexFormat.of().parseHex(hash)

    private fun frame(kind: Byte, payload: ByteArray): ByteBuffer =
        ByteBuffer.allocate(2 + payload.size).put(kind).put(VERSION).put(payload).apply { flip() }
}
