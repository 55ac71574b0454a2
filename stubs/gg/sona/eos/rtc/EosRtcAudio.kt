// Stand-in for the EOS SDK Java bindings' RTC audio interface (Epic Online Services, gg.sona.eos; not served
// by a registry). The audio a joined user sends (while its sending is on) goes through the local relay to the
// room's other members: a participant whose audio comes in is speaking until none has come for a while, and the
// frames reach the room's before-render taps (the SDK's native audio callbacks, added through Native) unless the
// user stops receiving that participant or turns the room's volume to 0; volumes scale them (50 is unchanged).
// This machine has no audio devices, so the device lists are empty and playback uses the default (no) device.
package gg.sona.eos.rtc

import gg.sona.eos.EosResult
import gg.sona.eos.common.ProductUserId
import gg.sona.eos.internal.RelayLink
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

class EosRtcAudio internal constructor(private val relay: RelayLink) {
    private val participantUpdated = ConcurrentHashMap<Long, EosRtc.Hook<ParticipantUpdatedInfo>>()

    class ParticipantUpdatedInfo(val participantId: ProductUserId, val speaking: Boolean, val audioStatus: EosRtcAudioStatus)
    class DeviceInformation(val deviceId: String, val deviceName: String)

    /** One user's side of a joined room. */
    private class Room {
        @Volatile var sending = true
        @Volatile var volume = UNCHANGED
        val unheard = ConcurrentHashMap.newKeySet<String>()
        val volumes = ConcurrentHashMap<String, Float>()
        val heardAt = ConcurrentHashMap<String, Long>()
        val taps = ConcurrentHashMap<Long, (ShortArray, Int, Int) -> Unit>()
    }

    private val rooms = ConcurrentHashMap<Pair<String, String>, Room>()

    init {
        relay.on(RelayLink.AUDIO) { input ->
            val user = input.readUTF()
            val room = input.readUTF()
            val from = input.readUTF()
            val samples = ShortArray(input.readInt()) { input.readShort() }
            val state = rooms[user to room] ?: return@on
            if (state.heardAt.put(from, System.currentTimeMillis()) == null) updated(user, room, from, true, EosRtcAudioStatus.Enabled)
            if (from in state.unheard || state.volume <= 0f) return@on
            val gain = state.volume / UNCHANGED * (state.volumes[from] ?: UNCHANGED) / UNCHANGED
            val rendered = ShortArray(samples.size) { (samples[it] * gain).toInt().coerceIn(-32768, 32767).toShort() }
            state.taps.values.forEach { it(rendered, 1, 48000) }
        }
        relay.on(RelayLink.SENDING) { input ->
            val user = input.readUTF()
            val room = input.readUTF()
            val from = input.readUTF()
            val status = if (input.readBoolean()) EosRtcAudioStatus.Enabled else EosRtcAudioStatus.Disabled
            rooms[user to room]?.heardAt?.remove(from)
            updated(user, room, from, false, status)
        }
    }

    private fun updated(user: String, room: String, participant: String, speaking: Boolean, status: EosRtcAudioStatus) {
        val info = ParticipantUpdatedInfo(ProductUserId.fromString(participant), speaking, status)
        participantUpdated.values.filter { it.user == user && it.room == room }.forEach { it.handler(info) }
    }

    internal fun joined(user: String, room: String) {
        rooms[user to room] = Room()
    }

    internal fun left(user: String, room: String) {
        rooms.remove(user to room)
    }

    /** On the platform's tick: a participant no audio came from for a while stops speaking. */
    internal fun tick() {
        val now = System.currentTimeMillis()
        for ((key, state) in rooms) {
            for ((participant, at) in state.heardAt) {
                if (now - at > SPEAKING_MS && state.heardAt.remove(participant, at)) updated(key.first, key.second, participant, false, EosRtcAudioStatus.Enabled)
            }
        }
    }

    /** Adds a before-render tap to [user]'s [room]: each frame rendered there, as samples, channels and rate. */
    internal fun addTap(user: ProductUserId, room: String, sink: (ShortArray, Int, Int) -> Unit): Long {
        val state = rooms[user.toStringValue() to room] ?: return 0L
        return EosRtc.nextId().also { state.taps[it] = sink }
    }

    internal fun removeTap(id: Long) {
        rooms.values.forEach { it.taps.remove(id) }
    }

    val inputDevicesCount: Int get() = 0
    val outputDevicesCount: Int get() = 0

    fun addNotifyParticipantUpdated(user: ProductUserId, room: String, handler: (ParticipantUpdatedInfo) -> Unit): Long =
        EosRtc.nextId().also { participantUpdated[it] = EosRtc.Hook(user.toStringValue(), room, handler) }

    fun removeNotifyParticipantUpdated(id: Long) {
        participantUpdated.remove(id)
    }

    fun updateSending(user: ProductUserId, room: String, status: EosRtcAudioStatus): CompletableFuture<EosResult> = inRoom(user, room) {
        it.sending = status == EosRtcAudioStatus.Enabled
        relay.send(RelayLink.SENDING) { writeUTF(user.toStringValue()); writeUTF(room); writeBoolean(it.sending) }
    }

    fun sendAudio(user: ProductUserId, room: String, samples: ShortArray, sampleRate: Int, channels: Int): EosResult {
        val state = rooms[user.toStringValue() to room] ?: return EosResult.InvalidParameters
        if (sampleRate != 48000 || channels != 1) return EosResult.InvalidParameters
        // Frames sent while sending is off are dropped, as the SDK does.
        if (!state.sending) return EosResult.Success
        val sent = relay.send(RelayLink.AUDIO) {
            writeUTF(user.toStringValue())
            writeUTF(room)
            writeInt(samples.size)
            samples.forEach { writeShort(it.toInt()) }
        }
        return if (sent) EosResult.Success else EosResult.NotConfigured
    }

    fun updateReceivingVolume(user: ProductUserId, room: String, volume: Float): CompletableFuture<EosResult> =
        inRoom(user, room) { it.volume = volume }

    fun updateReceiving(user: ProductUserId, room: String, participant: ProductUserId, receiving: Boolean): CompletableFuture<EosResult> =
        inRoom(user, room) { if (receiving) it.unheard.remove(participant.toStringValue()) else it.unheard.add(participant.toStringValue()) }

    fun updateParticipantVolume(user: ProductUserId, room: String, participant: ProductUserId, volume: Float): CompletableFuture<EosResult> =
        inRoom(user, room) { it.volumes[participant.toStringValue()] = volume }

    fun queryInputDevicesInformation(): CompletableFuture<EosResult> = CompletableFuture.completedFuture(EosResult.Success)

    fun queryOutputDevicesInformation(): CompletableFuture<EosResult> = CompletableFuture.completedFuture(EosResult.Success)

    fun copyOutputDeviceInformationByIndex(index: Int): DeviceInformation? = null

    /** Plays the rooms through [deviceId]; only the default device (null) is there. */
    fun setOutputDeviceSettings(user: ProductUserId, deviceId: String?): CompletableFuture<EosResult> =
        CompletableFuture.completedFuture(if (deviceId == null) EosResult.Success else EosResult.InvalidParameters)

    private fun inRoom(user: ProductUserId, room: String, change: (Room) -> Unit): CompletableFuture<EosResult> {
        val state = rooms[user.toStringValue() to room] ?: return CompletableFuture.completedFuture(EosResult.InvalidParameters)
        change(state)
        return CompletableFuture.completedFuture(EosResult.Success)
    }

    private companion object {
        const val UNCHANGED = 50f
        const val SPEAKING_MS = 300L
    }
}
