// Stand-in for the EOS SDK Java bindings' RTC interface (Epic Online Services, gg.sona.eos; not served by a
// registry). Voice rooms live on Epic's servers; here on the local relay, which admits a participant whose token
// the backend issued for that room: a join answers on a later tick, and the members of a room are told when
// another joins or leaves. Leaving tells this user's disconnect handlers that the room was left cleanly.
package gg.sona.eos.rtc

import gg.sona.eos.EosResult
import gg.sona.eos.common.ProductUserId
import gg.sona.eos.internal.RelayLink
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class EosRtc internal constructor(private val relay: RelayLink) {
    val audio = EosRtcAudio(relay)
    val data = EosRtcData(relay)

    /** A notification for one user's room. */
    internal class Hook<T>(val user: String, val room: String, val handler: (T) -> Unit)

    private val disconnected = ConcurrentHashMap<Long, Hook<DisconnectedInfo>>()
    private val statusChanged = ConcurrentHashMap<Long, Hook<ParticipantStatusInfo>>()
    private val joins = ConcurrentHashMap<Int, Triple<String, String, CompletableFuture<JoinRoomInfo>>>()
    private val requests = AtomicInteger()

    class JoinRoomInfo(val result: EosResult, val room: String)
    class DisconnectedInfo(val result: EosResult, val room: String)
    class ParticipantStatusInfo(val participantId: ProductUserId, val status: EosRtcParticipantStatus)

    init {
        relay.on(RelayLink.JOIN) { input ->
            val (user, room, future) = joins.remove(input.readInt()) ?: return@on
            val result = EosResult.valueOf(input.readUTF())
            if (result == EosResult.Success) audio.joined(user, room)
            future.complete(JoinRoomInfo(result, room))
        }
        relay.on(RelayLink.STATUS) { input ->
            val user = input.readUTF()
            val room = input.readUTF()
            val participant = input.readUTF()
            val status = if (input.readBoolean()) EosRtcParticipantStatus.Joined else EosRtcParticipantStatus.Left
            val info = ParticipantStatusInfo(ProductUserId.fromString(participant), status)
            statusChanged.values.filter { it.user == user && it.room == room }.forEach { it.handler(info) }
        }
    }

    /**
     * In this stub, clientBaseUrl, flags and manualAudioInputEnabled are ignored, and only the
     * participant token goes to the relay. The EOS SDK's JoinRoom connects to the RTC server at
     * the client base URL and applies the flags and the manual audio input setting.
     */
    fun joinRoom(
        user: ProductUserId,
        room: String,
        clientBaseUrl: String,
        participantToken: String,
        flags: Int = 0,
        manualAudioInputEnabled: Boolean = false,
    ): CompletableFuture<JoinRoomInfo> {
        val request = requests.incrementAndGet()
        val future = CompletableFuture<JoinRoomInfo>()
        joins[request] = Triple(user.toStringValue(), room, future)
        val sent = relay.send(RelayLink.JOIN) {
            writeInt(request)
            writeUTF(user.toStringValue())
            writeUTF(room)
            writeUTF(participantToken)
        }
        if (!sent) joins.remove(request)?.third?.complete(JoinRoomInfo(EosResult.NotConfigured, room))
        return future
    }

    /**
     * Here the future is already complete and the disconnect handlers run on the calling thread
     * before it returns, unlike the EOS SDK, which reports a LeaveRoom through a callback during a
     * later platform tick.
     */
    fun leaveRoom(user: ProductUserId, room: String): CompletableFuture<EosResult> {
        relay.send(RelayLink.LEAVE) { writeUTF(user.toStringValue()); writeUTF(room) }
        audio.left(user.toStringValue(), room)
        data.left(user.toStringValue(), room)
        val info = DisconnectedInfo(EosResult.Success, room)
        disconnected.values.filter { it.user == user.toStringValue() && it.room == room }.forEach { it.handler(info) }
        return CompletableFuture.completedFuture(EosResult.Success)
    }

    fun addNotifyDisconnected(user: ProductUserId, room: String, handler: (DisconnectedInfo) -> Unit): Long =
        nextId().also { disconnected[it] = Hook(user.toStringValue(), room, handler) }

    fun removeNotifyDisconnected(id: Long) {
        disconnected.remove(id)
    }

    fun addNotifyParticipantStatusChanged(user: ProductUserId, room: String, handler: (ParticipantStatusInfo) -> Unit): Long =
        nextId().also { statusChanged[it] = Hook(user.toStringValue(), room, handler) }

    fun removeNotifyParticipantStatusChanged(id: Long) {
        statusChanged.remove(id)
    }

    internal companion object {
        private val ids = AtomicLong()
        fun nextId(): Long = ids.incrementAndGet()
    }
}
