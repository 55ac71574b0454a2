package org.melmevik.polyplus.client.party

import gg.sona.eos.EosPlatform
import gg.sona.eos.EosResult
import gg.sona.eos.common.ProductUserId
import gg.sona.eos.rtc.EosRtcAudioInputStatus
import gg.sona.eos.rtc.EosRtcAudioStatus
import gg.sona.eos.rtc.EosRtcParticipantStatus
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.eos.EosSdkBridge
import org.melmevik.polyplus.client.network.http.PartyApi
import org.melmevik.polyplus.client.network.http.PartyApiException
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager

/**
 * The party voice room, run over the EOS SDK's RTC rooms.
 *
 * We fetch a room token over HTTP, join the room, and let EOS carry
 * everyone's audio inside the SDK: mic in, playback out, the speaking
 * indicator. What we add ourselves is the choice of which peers to receive
 * at all and at what level ([apply]), plus push-to-talk and deafen.
 */
object RtcVoice {
    private val LOGGER = LogManager.getLogger()

    /**
     * This caps the retry delay between sessions.
     */
    private const val MAX_BACKOFF_MS = 60_000L

    /** The largest volume change not worth sending. */
    private const val VOLUME_STEP = 2f

    /** How often a volume is re-sent while a peer's level ramps. */
    private const val VOLUME_INTERVAL_MS = 100L

    /**
     * The "don't change this" level of the EOS volume calls.
     */
    private const val UNCHANGED = 50f

    /**
     * This is outside the 0..100 range of any clamped level, so it always differs from a real one.
     */
    private const val NOT_SENT = -1f

    /** The retry loop, or null between sessions. */
    @Volatile private var job: Job? = null

    /** The SDK bridge of the current room. */
    @Volatile private var bridge: EosSdkBridge? = null

    /** The room we're in, so a later leave can be queued after cancellation. */
    @Volatile private var room: String? = null

    /** Which party the loop is serving. */
    @Volatile private var partyId: String? = null

    /**
     * Removers for the SDK notification handles of the current room.
     * [uninstall] runs them on-tick.
     */
    @Volatile private var notifications: List<(EosPlatform) -> Unit> = emptyList()

    /**
     * This is kept across rooms and re-applied on each join.
     */
    @Volatile private var transmit = true

    /**
     * This is kept across rooms and re-applied on each join. The same goes for transmit.
     */
    @Volatile private var deafened = false

    /** The last microphone level sent, so setInputGain only calls on a change. */
    @Volatile private var sentInputVolume = NOT_SENT

    /**
     * The puids the SDK says are transmitting right now. Empty outside the room.
     */
    private val speaking = ConcurrentHashMap.newKeySet<String>()

    /** The level each peer's volume was last set to. */
    private val volumes = ConcurrentHashMap<String, Volume>()

    /** Whether each peer is being received at all. */
    private val receiving = ConcurrentHashMap<String, Boolean>()

    /** Every puid currently in the room. */
    private val present = ConcurrentHashMap.newKeySet<String>()

    /** True once the EOS room is actually joined. */
    @Volatile var joined = false
        private set

    /** Whether the voice loop is running. */
    val running: Boolean get() = job?.isActive == true
    /**
     * This reason string makes start stop retrying and report to the caller.
     */
    private const val INVALID_AUTH = "invalid_auth"

    fun start(party: String, onOutcome: (Outcome) -> Unit) {
        val job = job
        // Already serving this party: keep what we have.
        if (partyId == party && job?.isActive == true) return
        // A different party, or the old loop has ended — start over.
        stop()
        partyId = party
        this.job = PolyPlusClient.SCOPE.launch {
            var backoff = 1000L
            // The loop also ends once the player disconnects or the party id changes, even without
            // stop().
            while (LocalPlayerProxy.connected() && PartyState.id == party) {
                when (val outcome = session()) {
                    Outcome.WrongTransport -> {
                        onOutcome(outcome)
                        return@launch
                    }
                    is Outcome.Failed -> {
                        LOGGER.warn("Party EOS voice failed: ${outcome.reason}")
                        // INVALID_AUTH is the only failure that ends the loop and reports to the
                        // caller. Every other failure is noted on the HUD and retried after the
                        // backoff.
                        if (outcome.reason == INVALID_AUTH) return@launch onOutcome(outcome)
                        PartyHud.note(TickTime.now())
                    }
                    Outcome.Left -> return@launch
                    null -> return@launch  // Stopped.
                }
                // The wait doubles after each attempt, from 1s to 2s, 4s, and so on, up to 32s and
                // then the 60s cap. It is never reset while the loop runs.
                delay(backoff)
                backoff = (backoff * 2).coerceAtMost(MAX_BACKOFF_MS)
            }
        }
    }

    /**
     * Fetch our room token over HTTP, join the room, and sit until something ends
     * it. Returns null if the room was left cleanly after [stop].
     */
    private suspend fun session(): Outcome? {
        val bridge = P2PSessionManager.activeBridge
            ?: return Outcome.Failed("EOS isn't running")
        if (!bridge.rtcEnabled) return Outcome.Failed("EOS voice rooms aren't available")
        val local = bridge.localUser ?: return Outcome.Failed("EOS isn't logged in")

        val voiceToken = PartyApi.voiceToken().getOrElse {
            // A 429 is reported as INVALID_AUTH, so the loop in start gives up on it instead of
            // retrying.
            return if (PartyErrors.code(it) == "transport_p2p") Outcome.WrongTransport
                else if (it is PartyApiException && it.status == 429) Outcome.Failed(INVALID_AUTH)
                else Outcome.Failed(PartyErrors.code(it) ?: it.message ?: "token request failed")
        }

        // onRoom and uninstall both read this field, so it must be set before the join.
        this.bridge = bridge

        // Signalled when the room no longer exists.
        val disconnected = CompletableDeferred<EosResult>()
        // store the room early so a stop that comes before the join can still undo it
        room = voiceToken.roomName
        val joinedRoom = runCatching {
            bridge.callOnTick("EOS::RTC::JoinRoom") { platform ->
                val userHandle = ProductUserId.fromString(local.raw)
                // Notifications are registered in the same tick, before joinRoom, so none that
                // fire during the join are missed.
                install(platform, userHandle, voiceToken.roomName, disconnected)
                platform.rtc.joinRoom(
                    userHandle,
                    voiceToken.roomName,
                    voiceToken.clientBaseUrl,
                    voiceToken.participantToken,
                )
            }.result
        }.getOrElse {
            // A CancellationException is rethrown only if this coroutine itself was cancelled.
            // Otherwise it counts as a failed join.
            if (it is kotlinx.coroutines.CancellationException) currentCoroutineContext().ensureActive()
            LOGGER.warn("Joining the party voice room failed", it)
            // The join may have reached the SDK before failing, so a leave is queued anyway.
            queueLeave(bridge, voiceToken.roomName)
            room = null
            uninstall()
            return Outcome.Failed(it.message ?: "join failed")
        }

        if (joinedRoom != EosResult.Success) {
            LOGGER.warn("EOS refused the party voice room: {}", joinedRoom)
            room = null
            uninstall()
            if (joinedRoom == EosResult.InvalidAuth) return Outcome.Failed(INVALID_AUTH)
            return Outcome.Failed(joinedRoom.toString())
        }

        room = voiceToken.roomName
        joined = true
        LOGGER.info("Joined party voice room {}", voiceToken.roomName)

        // A new room starts from nothing.
        volumes.clear()
        receiving.clear()
        // NOT_SENT forces the next setInputGain to send, even if the level is unchanged from the
        // last room.
        sentInputVolume = NOT_SENT
        // Any calls made before the join were dropped by onRoom, so transmit and deafen are
        // re-sent now.
        applySending()
        applyDeafen()

        PartyVoice.onRtcJoined()

        // If stop() cancels the job while it waits here, await throws. The cleanup below is then
        // skipped, and stop() does it instead.
        val reason = disconnected.await()
        joined = false
        uninstall()
        room = null
        speaking.clear()
        present.clear()
        LOGGER.info("Left party voice room ({})", reason)
        return when (reason) {
            // A clean disconnect after stop() (partyId is null) returns null. Otherwise it is
            // Left. Both end the loop without a callback.
            EosResult.Success -> if (partyId == null) null else Outcome.Left
            EosResult.InvalidAuth -> Outcome.Failed(INVALID_AUTH)
            else -> Outcome.Failed(reason.toString())
        }
    }

    /**
     * Register notifications with the SDK for the room we're in, and record every
     * handle so exactly these are removed later. Participant and volume state
     * is keyed by puid, so identities are converted at this boundary.
     */
    private fun install(
        platform: EosPlatform,
        user: ProductUserId,
        room: String,
        disconnected: CompletableDeferred<EosResult>,
    ) {
        val rtc = platform.rtc
        val handles = ArrayList<(EosPlatform) -> Unit>()
        // install runs once per join, so presence from an earlier room is dropped.
        present.clear()

        // The room dying on us: completing the deferred ends the session.
        val onDisconnect = rtc.addNotifyDisconnected(user, room) { disconnected.complete(it.result) }
        handles.add { it.rtc.removeNotifyDisconnected(onDisconnect) }

        val onStatus = rtc.addNotifyParticipantStatusChanged(user, room) {
            val puid = ProductUserId.toStringValue(it.participantId)
            // A join or leave starts the peer from nothing: forget its
            // receiving state and volume.
            volumes.remove(puid)
            receiving.remove(puid)
            if (it.status == EosRtcParticipantStatus.Joined) {
                present.add(puid)
            } else {
                present.remove(puid)
                speaking.remove(puid)
            }
        }
        handles.add { it.rtc.removeNotifyParticipantStatusChanged(onStatus) }

        val onUpdate = rtc.audio.addNotifyParticipantUpdated(user, room) {
            val puid = ProductUserId.toStringValue(it.participantId)
            // Only a peer that is speaking with audio enabled counts as speaking.
            if (it.speaking && it.audioStatus == EosRtcAudioStatus.Enabled) speaking.add(puid)
            else speaking.remove(puid)
        }
        handles.add { it.rtc.audio.removeNotifyParticipantUpdated(onUpdate) }

        val onInput = rtc.audio.addNotifyAudioInputState(user, room) {
            if (it.status == EosRtcAudioInputStatus.Failed) PartyVoice.onCaptureFailed()
        }
        handles.add { it.rtc.audio.removeNotifyAudioInputState(onInput) }

        notifications = handles
    }

    /** Rip everything [install] registered back out. */
    private fun uninstall() {
        val handles = notifications
        // The field is cleared before removal is queued, so a second uninstall finds nothing and
        // can't remove the handles twice.
        notifications = emptyList()
        if (handles.isEmpty()) return
        // Removers run on the SDK tick. Each is wrapped, so one that throws doesn't skip the
        // others.
        bridge?.onTick { platform -> for (remove in handles) runCatching { remove(platform) } }
    }

    fun stop() {
        val party = partyId
        partyId = null
        val job = job
        this.job = null
        val bridge = bridge
        val room = room
        // The leave uses the bridge and room captured above, because both fields are cleared
        // below. It is queued before the cancel.
        if (bridge != null && room != null) queueLeave(bridge, room)
        job?.cancel()
        joined = false
        uninstall()
        this.room = null
        speaking.clear()
        volumes.clear()
        receiving.clear()
        present.clear()
        if (party != null) LOGGER.info("Stopped EOS party voice for party {}", party)
    }

    /**
     * Leave the room on the SDK's own tick.
     */
    private fun queueLeave(bridge: EosSdkBridge, room: String) {
        val local = bridge.localUser ?: return
        bridge.onTick { it.rtc.leaveRoom(ProductUserId.fromString(local.raw), room) }
    }

    /** Run [block] against the live room, on the SDK's tick. */
    private fun onRoom(block: (EosPlatform, ProductUserId, String) -> CompletableFuture<*>) {
        val bridge = bridge ?: return
        val room = room ?: return
        val local = bridge.localUser ?: return
        // Before the join, or after leaving, calls are dropped rather than queued.
        if (!joined) return
        bridge.onTick { block(it, ProductUserId.fromString(local.raw), room) }
    }

    fun setTransmit(enabled: Boolean) {
        // Setting the same value again sends nothing.
        if (transmit == enabled) return
        transmit = enabled
        applySending()
    }

    private fun applySending() {
        // Enabled sends our microphone; Disabled stops sending.
        val status = if (transmit) EosRtcAudioStatus.Enabled else EosRtcAudioStatus.Disabled
        onRoom { platform, user, room -> platform.rtc.audio.updateSending(user, room, status) }
    }

    fun setDeafened(value: Boolean) {
        if (deafened == value) return
        deafened = value
        applyDeafen()
    }

    private fun applyDeafen() {
        // Deafening silences the whole room's receiving volume.
        // 50 is the UNCHANGED number
        val volume = if (deafened) 0f else UNCHANGED
        onRoom { platform, user, room -> platform.rtc.audio.updateReceivingVolume(user, room, volume) }
    }

    fun setInputGain(gain: Float) {
        // 50 is EOS's own level and our 100%; the setting can go past either end.
        val volume = (UNCHANGED * gain).coerceIn(0f, 100f)
        // Levels are compared exactly. NOT_SENT lies outside 0..100, so it never matches.
        if (!joined || volume == sentInputVolume) return
        sentInputVolume = volume
        onRoom { platform, user, room ->
            platform.rtc.audio.updateSendingVolume(user, room, volume)
                .whenComplete { result, error ->
                    if (result != EosResult.Success) LOGGER.warn("EOS refused the microphone volume: {}", result, error)
                }
        }
    }

    /**
     * Tell the SDK who to hear, and at what level — the per-peer mix
     * [PartyVoice] computes.
     *
     * Volume calls are throttled; receiving changes are sent as soon as they
     * differ from what was last sent. A failed call is forgotten so the next
     * apply sends it again.
     */
    fun apply(mix: Map<String, PeerMix>, outputGain: Float) {
        if (!joined) return
        val now = System.currentTimeMillis()

        for ((puid, peer) in mix) {
            // Peers not in the room are skipped. Their state is reset anyway when they join.
            if (puid !in present) continue

            val receive = !peer.silenced
            // A peer with no entry yet gives null, which never equals receive, so the first apply
            // always sends.
            if (receiving[puid] != receive) {
                receiving[puid] = receive
                // The two-argument remove only clears the entry if it still holds this value, so a
                // newer change isn't lost.
                onRoom { platform, user, room ->
                    platform.rtc.audio.updateReceiving(user, room, ProductUserId.fromString(puid), receive)
                        .whenComplete { result, _ ->
                            if (result != EosResult.Success) receiving.remove(puid, receive)
                        }
                }
            }

            // For example, a peer gain of 0.8 and an output gain of 1.5 give 50 × 1.2 = 60.
            val target = (UNCHANGED * peer.gain * outputGain).coerceIn(0f, 100f)
            val last = volumes[puid]
            if (last != null) {
                // Within a step of what is already set is a change nobody could
                // hear; zero is exempt, so a peer can always reach silent.
                val close = target > 0f && abs(last.value - target) <= VOLUME_STEP
                if (last.value == target || close) continue
                // Within 100ms of the last send, the change waits. The old entry stays, so a later
                // apply sends it.
                if (now - last.at < VOLUME_INTERVAL_MS) continue
            }
            val sent = Volume(target, now)
            // The level is recorded before the call. On failure, only this same Volume is removed,
            // so a newer send survives.
            volumes[puid] = sent
            onRoom { platform, user, room ->
                platform.rtc.audio.updateParticipantVolume(user, room, ProductUserId.fromString(puid), target)
                    .whenComplete { result, _ ->
                        if (result != EosResult.Success) volumes.remove(puid, sent)
                    }
            }
        }
    }

    /** The puids transmitting right now. */
    fun speaking(): Set<String> = speaking.toSet()

    /**
     * How many microphones and outputs this machine has.
     */
    suspend fun deviceCounts(): Pair<Int, Int>? {
        val bridge = P2PSessionManager.activeBridge ?: return null
        if (!bridge.rtcEnabled) return null
        return runCatching {
            bridge.callOnTick<Unit>("EOS::RTCAudio::QueryInputDevicesInformation") { platform ->
                platform.rtc.audio.queryInputDevicesInformation()
            }
            bridge.callOnTick<Unit>("EOS::RTCAudio::QueryOutputDevicesInformation") { platform ->
                platform.rtc.audio.queryOutputDevicesInformation()
            }
            // The counts are read only after both queries have finished, in a later tick.
            bridge.callOnTick<Pair<Int, Int>>("EOS::RTCAudio::CountDevices") { platform ->
                CompletableFuture.completedFuture(platform.rtc.audio.inputDevicesCount to platform.rtc.audio.outputDevicesCount)
            }
        }.onFailure { if (it is kotlinx.coroutines.CancellationException) currentCoroutineContext().ensureActive(); LOGGER.warn("Could not list EOS voice devices", it) }
            .getOrNull()
    }

    /**
     * Point EOS at the input and output we named.
     *
     * Both device lists are queried first, so the devices can be looked up by index.
     */
    suspend fun applyDevices(input: String, output: String) {
        // This prefers the current room's bridge and falls back to the active one when not in a
        // room.
        val bridge = this.bridge ?: P2PSessionManager.activeBridge ?: return
        if (!bridge.rtcEnabled) return
        val local = bridge.localUser ?: return

        runCatching {
            bridge.callOnTick<Unit>("EOS::RTCAudio::QueryInputDevicesInformation") {
                it.rtc.audio.queryInputDevicesInformation()
            }
            bridge.callOnTick<Unit>("EOS::RTCAudio::QueryOutputDevicesInformation") {
                it.rtc.audio.queryOutputDevicesInformation()
            }

            bridge.callOnTick<Unit>("EOS::RTCAudio::SetDevices") { platform ->
                val audio = platform.rtc.audio
                val user = ProductUserId.fromString(local.raw)

                // Devices are matched by their label, not their id.
                val inputId = (0 until audio.inputDevicesCount)
                    .mapNotNull { audio.copyInputDeviceInformationByIndex(it) }
                    .firstOrNull { PartyAudio.deviceLabel(it.deviceName) == PartyAudio.deviceLabel(input) }
                    ?.deviceId

                val outputId = (0 until audio.outputDevicesCount)
                    .mapNotNull { audio.copyOutputDeviceInformationByIndex(it) }
                    .firstOrNull { PartyAudio.deviceLabel(it.deviceName) == PartyAudio.deviceLabel(output) }
                    ?.deviceId

                // If no label matches, the id passed here is null.
                audio.setOutputDeviceSettings(user, outputId)
                audio.setInputDeviceSettings(user, inputId)
            }

            // Re-send the microphone level after changing devices. The dedupe is
            // reset first, so the send isn't skipped.
            sentInputVolume = NOT_SENT
            setInputGain(PartyVoiceSettings.inputGain())
        }.onFailure {
            // This is the same rule as in session: only our own cancellation is rethrown.
            if (it is kotlinx.coroutines.CancellationException) currentCoroutineContext().ensureActive()
            LOGGER.warn("Could not apply party voice devices", it)
        }
    }

    sealed interface Outcome {
        /**
         * The room closed cleanly while still serving a party. The loop ends without calling back.
         */
        object Left : Outcome

        /** The server says this party uses P2P transport, not a voice room. */
        object WrongTransport : Outcome

        /**
         * reason is an error code, an EosResult name, or a message.
         */
        class Failed(val reason: String) : Outcome
    }

    /**
     * value is the level last sent, and at is the time it was sent in ms, used by the throttle in
     * apply.
     */
    private class Volume(var value: Float, var at: Long)
}
