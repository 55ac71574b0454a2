/*
 * Keeps the party in an EOS RTC voice room and feeds it microphone audio, data packets and
 * per-peer mixing. start launches a coroutine that calls session in a loop: it fetches a room
 * token, joins on the SDK tick (retrying once without the data channel), installs notification
 * hooks and then suspends until EOS reports a disconnect. Failures are reported and retried after
 * a backoff wait, while Left, WrongTransport or a local stop end the loop. Each session owns a
 * fresh Hooks object stored in hooks, and comparing the two tells a session whether stop or a
 * newer session has replaced it. The public setters and send methods go through onRoom, which
 * queues work on the SDK tick and does nothing until the room is joined.
 */
package org.melmevik.polyplus.client.party

import gg.sona.eos.EosPlatform
import gg.sona.eos.EosResult
import gg.sona.eos.common.ProductUserId
import gg.sona.eos.rtc.EosRtcAudioStatus
import gg.sona.eos.rtc.EosRtcParticipantStatus
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.eos.EosSdkBridge
import org.melmevik.polyplus.client.network.http.PartyApi
import org.melmevik.polyplus.client.network.http.PartyApiException
import org.melmevik.polyplus.client.network.http.responses.VoiceTransport
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * The party's EOS RTC voice room.
 *
 * Joins the room with a token from [PartyApi], sends microphone audio and
 * voice data packets into it, and applies per-peer receive state and volume.
 *
 * Every EOS call runs on the SDK tick through [EosSdkBridge].
 */
internal object RtcVoice {
    private val LOGGER = LogManager.getLogger()
    /**
     * Handed to Backoff, whose delayMs is the wait start takes between failed sessions.
     */
    private const val MAX_BACKOFF_MS = 60_000L

    /**
     * Volume targets within this many points of the last sent value are not
     * sent again (`remoteVolume` is 0..100 with 50 = unchanged).
     */
    private const val VOLUME_STEP = 2f

    /** Minimum time between two volume updates for the same peer. */
    private const val VOLUME_INTERVAL_MS = 100L

    /** 0..100 scale with 50 = unchanged. */
    private const val UNCHANGED = 50f

    /** Samples per audio buffer handed to EOS: 10 ms of 48 kHz mono. */
    private const val CHUNK_SAMPLES = 480

    /** Join flag that enables the room's data channel. */
    private const val DATA_CHANNEL_FLAG = 4

    /**
     * The watcher coroutine launched by start; stop cancels it and sets it to null.
     */
    @Volatile
    private var job: Job? = null

    /**
     * The SDK bridge of the latest session, kept after that session ends so uninstall, onRoom and
     * stop can still queue work on its tick.
     */
    @Volatile
    private var bridge: EosSdkBridge? = null

    /**
     * Set before joining, so a stop during the join can still queue a leave for this room.
     */
    @Volatile
    private var room: String? = null

    /**
     * The party the watcher [job] runs for; null before any [start] and once
     * [stop] has run. [start] checks it so a running watcher for the same
     * party is not restarted.
     */
    @Volatile
    private var partyId: String? = null

    /**
     * Besides holding removals, each instance marks one session: the session checks that hooks
     * still points at its own instance to learn it has not been stopped or superseded.
     */
    private class Hooks {
        // Removal callbacks, run on the SDK tick by [uninstall].
        val removals = ArrayList<(EosPlatform) -> Unit>()
    }

    /**
     * The current session's Hooks; start replaces it per session and stop sets it to null.
     */
    @Volatile
    private var hooks: Hooks? = null

    /** Whether our microphone audio is sent into the room. */
    @Volatile
    private var transmit: Boolean = true

    /** Whether room audio is muted for us. */
    @Volatile
    private var deafened: Boolean = false

    /** Whether the room was joined with a data channel. */
    @Volatile
    private var dataChannel = false

    /** Product user ids whose last update said they are talking. */
    private val speaking = ConcurrentHashMap.newKeySet<String>()

    /** Last volume sent per peer, for the throttle. */
    private val volumes = ConcurrentHashMap<String, Volume>()

    /**
     * Last receive state requested per peer, so an unchanged peer isn't
     * updated again. Dropped again when EOS refuses the update.
     */
    private val receiving = ConcurrentHashMap<String, Boolean>()

    /**
     * Participants EOS reports as joined in the room. Incoming data packets
     * are only routed from these.
     */
    private val present = ConcurrentHashMap.newKeySet<String>()

    /** True once we are actually in the EOS room. */
    @Volatile
    var joined = false
        /**
         * Only session and stop change this.
         */
        private set

    /** Whether the voice watcher is running. */
    val running: Boolean
        get() = job?.isActive == true

    /**
     * True when the room was joined with a data channel and another
     * participant is present in it.
     */
    val dataReady: Boolean
        get() {
            // Packets need both a joined room and a join that enabled the data channel.
            if (!joined || !dataChannel) return false
            // The local user does not count; for example, present = {own id} gives false, and
            // present = {own id, peer} gives true.
            return present.any { it != bridge?.localUser?.raw }
        }

    /**
     * Starts the voice watcher for [party] and reports each session's result
     * to [onOutcome].
     */
    fun start(party: String, onOutcome: (Outcome) -> Unit) {
        // A watcher already working for this party keeps working.
        if (partyId == party && job?.isActive == true) return
        // Tears down any earlier party's room, hooks and caches before the new watcher starts.
        stop()
        partyId = party
        job = PolyPlusClient.SCOPE.launch {
            val backoff = Backoff(MAX_BACKOFF_MS)
            while (true) {
                // Null means the session was stopped locally, so the watcher ends without
                // reporting an outcome.
                val outcome = session() ?: return@launch
                onOutcome(outcome)
                when (outcome) {
                    // Only Failed outcomes are retried; the other two end the watcher.
                    Outcome.Left, Outcome.WrongTransport -> return@launch
                    is Outcome.Failed -> {
                        // Each failure advances the backoff before delayMs is read for the wait.
                        backoff.fail(outcome.reason)
                        LOGGER.info("Party voice for party {} failed ({}) - retrying in {} ms", party, outcome.reason, backoff.delayMs)
                        delay(backoff.delayMs)
                    }
                }
            }
        }
    }

    /**
     * One create-token-then-join attempt; suspends in the room until it drops.
     * Null when the session was stopped locally.
     */
    private suspend fun session(): Outcome? {
        // These precondition failures come back as Failed, so the watcher keeps retrying until EOS
        // is up and logged in.
        val bridge = P2PSessionManager.activeBridge ?: return Outcome.Failed("EOS isn't running")
        if (!bridge.rtcEnabled) return Outcome.Failed("EOS voice rooms aren't available")
        val local = bridge.localUser ?: return Outcome.Failed("EOS isn't logged in")
        // A failed token request ends the attempt before any state is touched.
        val token = PartyApi.voiceToken().getOrElse {
            val code = PartyErrors.code(it)
            return when {
                // This error code means the party uses P2P voice, which stops the watcher for
                // good.
                code == "transport_p2p" -> Outcome.WrongTransport
                it is PartyApiException && it.status == 429 -> Outcome.Failed(INVALID_AUTH)
                else -> Outcome.Failed(code ?: it.message ?: "token request failed")
            }
        }
        // Stored before joining so uninstall and stop can reach the bridge even if the join fails.
        this.bridge = bridge
        // Completed by the disconnect notification installed in install, then awaited once the
        // room is joined.
        val disconnected = CompletableDeferred<EosResult>()
        room = token.roomName
        // Published at once so a stop during the join makes the tick-side check in attempt fail.
        val owned = Hooks().also { hooks = it }

        // Installs the room hooks and joins the room on the SDK tick.
        suspend fun attempt(flags: Int): EosResult =
            bridge.callOnTick("EOS::RTC::JoinRoom") { platform ->
                if (hooks !== owned) error("party voice stopped before joining")
                val user = ProductUserId.fromString(local.raw)
                // Hooks go in before joinRoom so a disconnect or participant event for this room
                // is not missed while the join is still running.
                install(platform, user, token.roomName, disconnected, owned)
                platform.rtc.joinRoom(
                    user,
                    token.roomName,
                    token.clientBaseUrl,
                    token.participantToken,
                    flags = flags,
                    manualAudioInputEnabled = true,
                )
            }.result

        // Holds the final join result, not join flags.
        val flags = try {
            var attempt = attempt(DATA_CHANNEL_FLAG)
            // The data channel counts as on only when the first attempt, which asked for it,
            // succeeded.
            dataChannel = attempt == EosResult.Success
            // InvalidAuth is not retried, because dropping the data channel cannot help with a
            // rejected token.
            if (attempt != EosResult.Success && attempt != EosResult.InvalidAuth) {
                // Retry once without the data channel.
                LOGGER.warn("EOS refused the party voice room with a data channel ({}); trying without one", attempt)
                // The first attempt's hooks are removed so the second install does not register
                // them twice.
                uninstall(owned)
                attempt = attempt(0)
            }
            attempt
        } catch (error: Throwable) {
            // A cancellation of this coroutine is rethrown; any other error, including the
            // stopped-before-joining error from attempt, becomes a Failed outcome.
            if (error is CancellationException) coroutineContext.ensureActive()
            LOGGER.warn("Joining the party voice room failed", error)
            // Queued in case the join got partway before throwing.
            queueLeave(bridge, token.roomName)
            // Only the session that still owns hooks may clear room, since a newer session may
            // have set its own.
            if (this.hooks === owned) room = null
            uninstall(owned)
            return Outcome.Failed(error.message ?: "join failed")
        }
        if (flags != EosResult.Success) {
            LOGGER.warn("EOS refused the party voice room: {}", flags)
            if (this.hooks === owned) room = null
            uninstall(owned)
            return when (flags) {
                // Reported with the same code the token request uses for auth failures.
                EosResult.InvalidAuth -> Outcome.Failed(INVALID_AUTH)
                else -> Outcome.Failed(flags.toString())
            }
        }
        room = token.roomName
        joined = true
        LOGGER.info("Joined party voice room {}", token.roomName)
        // A fresh room starts every peer at the default volume and receive state.
        volumes.clear()
        receiving.clear()
        // Transmit and deafen may have changed while not joined, when onRoom ignored them, so both
        // are pushed into the new room now.
        applySending()
        applyDeafen()
        // Enables sending on the data channel only when the join asked for it.
        if (dataChannel) onRoom { sdk, user, r -> sdk.rtc.data.updateSending(user, r, true) }
        PartyVoice.onRtcJoined()
        val reason = disconnected.await() // suspends until EOS reports the disconnect
        // Removal runs whether the room dropped or stop ran, since stop may have left hooks from
        // an older session in place.
        uninstall(owned)
        if (this.hooks !== owned) return null // stopped locally
        // Reached only by the session that still owns hooks, so this cleanup cannot clobber a
        // newer session.
        joined = false
        room = null
        speaking.clear()
        present.clear()
        LOGGER.info("Left party voice room ({})", reason)
        return when (reason) {
            // A clean disconnect after stop has cleared partyId is treated like a local stop.
            EosResult.Success -> if (partyId == null) null else Outcome.Left
            EosResult.InvalidAuth -> Outcome.Failed(INVALID_AUTH)
            else -> Outcome.Failed(reason.toString())
        }
    }

    /**
     * Registers the room notifications (and the echo-reference tap when
     * enabled) on the SDK tick, recording a removal for each in [owned].
     */
    private fun install(platform: EosPlatform, user: ProductUserId, room: String, disconnected: CompletableDeferred<EosResult>, owned: Hooks) {
        // Runs on the SDK tick inside attempt, before joinRoom.
        val rtc = platform.rtc
        val handles = owned.removals
        // A carried-over set is wrong for a new room.
        present.clear()
        // Completes disconnected once; the session's await then resumes.
        val onDisconnect = rtc.addNotifyDisconnected(user, room) { info ->
            disconnected.complete(info.result)
        }
        // The render tap is optional; if registering it fails, the room join still goes ahead.
        if (EchoReference.enabled && !EchoReference.tapFailed) runCatching {
            EosRenderTap.register(platform, user.handle, room) { samples, frames, channels, rate ->
                EchoReference.eosRendered(samples!!, frames, channels, rate)
            }
        }.onSuccess { tap ->
            val tapToken = EchoReference.tapInstalled()
            // Removing the tap and telling EchoReference are one removal, so both happen together
            // on uninstall.
            handles.add { _ -> runCatching { tap.remove() }
                EchoReference.tapRemoved(tapToken) }
        }.onFailure {
            LOGGER.warn("Couldn't listen to EOS voice output for echo cancellation", it)
            EchoReference.failTap(it.message ?: it.javaClass.simpleName)
        }
        // Each handle gets a matching removal in owned, and uninstall later runs them on the tick.
        handles.add { current -> current.rtc.removeNotifyDisconnected(onDisconnect) }
        val onStatus = rtc.addNotifyParticipantStatusChanged(user, room) { info ->
            val id = info.participantId.toStringValue()
            // Any status change resets the peer's cached volume and receive state, so the next
            // apply sends both again even if unchanged.
            volumes.remove(id)
            receiving.remove(id)
            // Only Joined counts as present; any other status also clears the peer's speaking
            // flag.
            if (info.status == EosRtcParticipantStatus.Joined) present.add(id) else {
                present.remove(id)
                speaking.remove(id)
            }
        }
        handles.add { current -> current.rtc.removeNotifyParticipantStatusChanged(onStatus) }
        val onUpdate = rtc.audio.addNotifyParticipantUpdated(user, room) { info ->
            val id = info.participantId.toStringValue()
            // A peer counts as speaking only while its audio is Enabled; muted or disabled audio
            // clears the flag.
            if (info.speaking && info.audioStatus == EosRtcAudioStatus.Enabled) speaking.add(id) else speaking.remove(id)
        }
        handles.add { current -> current.rtc.audio.removeNotifyParticipantUpdated(onUpdate) }
        // Data packets are only routed from senders present in the room.
        val onData = rtc.data.addNotifyDataReceived(user, room) { info ->
            val sender = info.sender.toStringValue()
            if (sender in present) VoicePackets.route(sender, info.data, VoiceTransport.Rtc)
        }
        handles.add { current -> current.rtc.data.removeNotifyDataReceived(onData) }
    }

    /** Runs every removal [owned] holds on the SDK tick, then forgets them. */
    private fun uninstall(owned: Hooks?) {
        if (owned == null) return
        // Without a bridge no session ever installed hooks.
        val sdkBridge = bridge ?: return
        sdkBridge.onTick {
            // Snapshot and clear first, so a second uninstall of the same Hooks runs nothing
            // twice.
            val hooks = owned.removals.toList()
            owned.removals.clear()
            // Each removal is wrapped on its own, so one failure does not skip the rest.
            hooks.forEach { remove -> runCatching { remove(it) } }
        }
    }

    /**
     * Leaves the room (if we're in one) and stops the watcher. The leave is
     * queued on the SDK tick, where every EOS call has to run.
     */
    fun stop() {
        // Values are read before being nulled so the leave and log below still have them.
        val party = partyId
        partyId = null
        val watcher = job
        job = null
        val sdkBridge = bridge
        val roomName = room
        // Queued before the watcher is cancelled, so the leave still goes out even if the session
        // is mid-join.
        if (sdkBridge != null && roomName != null) queueLeave(sdkBridge, roomName)
        watcher?.cancel()
        joined = false
        // The session, seeing hooks no longer matches its owned instance, returns null instead of
        // an outcome.
        uninstall(hooks)
        hooks = null
        room = null
        speaking.clear()
        volumes.clear()
        receiving.clear()
        present.clear()
        if (party != null) LOGGER.info("Stopped EOS party voice for party {}", party)
    }

    /** Queues leaving [room] on [bridge]'s tick. */
    private fun queueLeave(bridge: EosSdkBridge, room: String) {
        // Without a logged-in user no leave can be addressed, so none is queued.
        val local = bridge.localUser ?: return
        bridge.onTick {
            it.rtc.leaveRoom(ProductUserId.fromString(local.raw), room)
        }
    }

    /**
     * Queues [block] on the SDK tick with the platform, our user and the
     * current room. Does nothing unless we are joined to a room.
     */
    private fun onRoom(block: (EosPlatform, ProductUserId, String) -> CompletableFuture<*>?) {
        val sdkBridge = bridge ?: return
        // The room name is captured now, so the block runs with the room that was current when it
        // was queued.
        val r = room ?: return
        val local = sdkBridge.localUser ?: return
        // Checked last, so a setter called before joining only updates its flag; session
        // re-applies it after the join.
        if (!joined) return
        sdkBridge.onTick { sdk -> block(sdk, ProductUserId.fromString(local.raw), r) }
    }

    fun setTransmit(enabled: Boolean) {
        // Same value: no EOS call.
        if (transmit == enabled) return
        transmit = enabled
        applySending()
    }

    private fun applySending() {
        val status = if (transmit) EosRtcAudioStatus.Enabled else EosRtcAudioStatus.Disabled
        // Sends nothing when not joined; session calls this again after every join.
        onRoom { sdk, user, r -> sdk.rtc.audio.updateSending(user, r, status) }
    }

    /**
     * Sends a 48 kHz mono PCM frame to the room in buffers of 480 samples
     * (10 ms); a trailing partial buffer is dropped.
     */
    fun send(frame: ShortArray) {
        // Frames are dropped while muted or out of the room.
        if (!joined || !transmit) return
        // Copy now: the caller may reuse the buffer before the tick runs.
        val chunks = (0 until frame.size / CHUNK_SAMPLES)
            .map { frame.copyOfRange(it * CHUNK_SAMPLES, (it + 1) * CHUNK_SAMPLES) }
        // For example, a 1000-sample frame yields buffers 0..480 and 480..960, and the last 40
        // samples are dropped.
        onRoom { sdk, user, r ->
            for (chunk in chunks) {
                val result = sdk.rtc.audio.sendAudio(user, r, chunk, 48000, 1)
                if (result != EosResult.Success) {
                    LOGGER.debug("EOS refused a voice buffer: {}", result)
                    // After one refusal the rest of the frame's buffers are not sent.
                    break
                }
            }
            // No future to return; onRoom accepts null.
            null
        }
    }

    /** Sends a voice packet over the room's data channel; a no-op without one. */
    fun sendData(packet: ByteArray) {
        // Without a data channel the packet is dropped quietly.
        if (!joined || !dataChannel) return
        onRoom { sdk, user, r ->
            val result = sdk.rtc.data.sendData(user, r, packet)
            if (result != EosResult.Success) LOGGER.debug("EOS refused a voice data packet: {}", result)
            null
        }
    }

    /** The room's participants as EOS reports them; empty when not joined. */
    fun participants(): Set<String> = if (joined) present.toSet() else emptySet()

    fun setDeafened(value: Boolean) {
        if (deafened == value) return
        deafened = value
        applyDeafen()
    }

    private fun applyDeafen() {
        // Deafening sets the whole room's receive volume to 0 and undeafening sets it back to 50,
        // the unchanged level.
        val volume = if (deafened) 0f else UNCHANGED
        onRoom { sdk, user, r -> sdk.rtc.audio.updateReceivingVolume(user, r, volume) }
    }

    /**
     * Applies each present peer's receive state and volume from [mix], scaled
     * by [outputGain]. Volume updates are throttled per peer.
     */
    fun apply(mix: Map<String, PeerMix>, outputGain: Float) {
        if (!joined) return
        val now = System.currentTimeMillis()
        for ((puid, peer) in mix) {
            // Peers not reported as Joined are skipped and keep no cached state.
            if (puid !in present) continue
            val listen = !peer.silenced
            // The cache is updated before the call; a refused update removes the entry only if it
            // still holds this value, so the next apply retries.
            if (receiving[puid] != listen) {
                receiving[puid] = listen
                onRoom { sdk, user, r ->
                    sdk.rtc.audio.updateReceiving(user, r, ProductUserId.fromString(puid), listen).whenComplete { result, _ ->
                        if (result != EosResult.Success) receiving.remove(puid, listen)
                    }
                }
            }
            // For example, gain 1.2 and outputGain 0.5 give 30, while gain 3 and outputGain 1 give
            // 150, clamped to 100.
            val volume = (50f * peer.gain * outputGain).coerceIn(0f, 100f)
            val last = volumes[puid]
            if (last != null) {
                // Skip unchanged targets, small steps and updates that come too soon.
                val invisible = volume > 0f && abs(last.value - volume) <= VOLUME_STEP
                // A peer with no entry yet is always sent.
                if (last.value == volume || invisible || now - last.at < VOLUME_INTERVAL_MS) continue
            }
            val sent = Volume(volume, now)
            // The Volume object itself is the key for rollback: remove(puid, sent) drops it only
            // if no newer value has replaced it.
            volumes[puid] = sent
            onRoom { sdk, user, r ->
                sdk.rtc.audio.updateParticipantVolume(user, r, ProductUserId.fromString(puid), volume).whenComplete { result, _ ->
                    if (result != EosResult.Success) volumes.remove(puid, sent)
                }
            }
        }
    }

    /** Product user ids that are speaking right now. */
    fun speaking(): Set<String> = speaking.toSet()

    /**
     * The number of input and output devices EOS sees. Null without a running
     * EOS bridge with voice rooms, or when the query fails.
     */
    suspend fun deviceCounts(): Pair<Int, Int>? {
        val sdk = P2PSessionManager.activeBridge ?: return null
        if (!sdk.rtcEnabled) return null
        return runCatching {
            // The two Query calls come before CountDevices so the counts read there reflect fresh
            // device lists.
            sdk.callOnTick("EOS::RTCAudio::QueryInputDevicesInformation") { it.rtc.audio.queryInputDevicesInformation() }
            sdk.callOnTick("EOS::RTCAudio::QueryOutputDevicesInformation") { it.rtc.audio.queryOutputDevicesInformation() }
            sdk.callOnTick("EOS::RTCAudio::CountDevices") {
                CompletableFuture.completedFuture(it.rtc.audio.inputDevicesCount to it.rtc.audio.outputDevicesCount)
            }
        }.onFailure { if (it is CancellationException) coroutineContext.ensureActive() }
            .onFailure { LOGGER.warn("Could not list EOS voice devices", it) }
            .getOrNull()
    }

    /**
     * Routes room playback to the output device whose label matches [output].
     * A name the SDK doesn't list falls back to the default device.
     */
    suspend fun applyOutputDevice(output: String) {
        // The last session's bridge is preferred, falling back to the active one.
        val sdk = bridge ?: P2PSessionManager.activeBridge ?: return
        if (!sdk.rtcEnabled) return
        val local = sdk.localUser ?: return
        runCatching {
            sdk.callOnTick("EOS::RTCAudio::QueryOutputDevicesInformation") { it.rtc.audio.queryOutputDevicesInformation() }
            sdk.callOnTick("EOS::RTCAudio::SetOutputDevice") { sdk ->
                val audio = sdk.rtc.audio
                val user = ProductUserId.fromString(local.raw)
                // Labels are compared after PartyAudio.deviceLabel on both sides, not as raw
                // names.
                val device = (0 until audio.outputDevicesCount)
                    .mapNotNull { audio.copyOutputDeviceInformationByIndex(it) }
                    .firstOrNull { PartyAudio.deviceLabel(it.deviceName) == PartyAudio.deviceLabel(output) }
                // With no match, device is null and a null id is passed, which picks the default
                // device.
                audio.setOutputDeviceSettings(user, device?.deviceId)
            }
        }.onFailure { if (it is CancellationException) coroutineContext.ensureActive() }
            .onFailure { LOGGER.warn("Could not apply the party voice speaker", it) }
    }

    /** How a voice session ended. */
    sealed interface Outcome {
        /**
         * EOS reported a clean disconnect while the party was still set.
         */
        object Left : Outcome

        /**
         * Reason is a party error code, INVALID_AUTH, an EOS result name or an exception message;
         * start retries these.
         */
        class Failed(val reason: String) : Outcome

        /** The party uses P2P voice, not the EOS room. */
        object WrongTransport : Outcome
    }

    /** A per-peer volume target and when it was sent, for throttling. */
    private class Volume(var value: Float, var at: Long)
    /**
     * Returned for EOS InvalidAuth results and for HTTP 429 on the token request.
     */
    private const val INVALID_AUTH = "invalid_auth"
}
