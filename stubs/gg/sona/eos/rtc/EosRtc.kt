// Stand-in for the EOS SDK Java bindings' RTC interface (Epic Online Services, gg.sona.eos; not served by a
// registry). Voice rooms live on Epic's servers, which this build can't reach: a join answers
// EosResult.NotConfigured; notifications are kept until removed and never fire.
package gg.sona.eos.rtc

import gg.sona.eos.EosResult
import gg.sona.eos.common.ProductUserId
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class EosRtc {
    val audio = EosRtcAudio()
    val data = EosRtcData()

    private val disconnected = ConcurrentHashMap<Long, (DisconnectedInfo) -> Unit>()
    private val statusChanged = ConcurrentHashMap<Long, (ParticipantStatusInfo) -> Unit>()

    class JoinRoomInfo(val result: EosResult, val room: String)
    class DisconnectedInfo(val result: EosResult, val room: String)
    class ParticipantStatusInfo(val participantId: ProductUserId, val status: EosRtcParticipantStatus)

    fun joinRoom(
        user: ProductUserId,
        room: String,
        clientBaseUrl: String,
        participantToken: String,
        flags: Int = 0,
        manualAudioInputEnabled: Boolean = false,
    ): CompletableFuture<JoinRoomInfo> = CompletableFuture.completedFuture(JoinRoomInfo(EosResult.NotConfigured, room))

    fun leaveRoom(user: ProductUserId, room: String): CompletableFuture<EosResult> =
        CompletableFuture.completedFuture(EosResult.NotConfigured)

    fun addNotifyDisconnected(user: ProductUserId, room: String, handler: (DisconnectedInfo) -> Unit): Long =
        nextId().also { disconnected[it] = handler }

    fun removeNotifyDisconnected(id: Long) {
        disconnected.remove(id)
    }

    fun addNotifyParticipantStatusChanged(user: ProductUserId, room: String, handler: (ParticipantStatusInfo) -> Unit): Long =
        nextId().also { statusChanged[it] = handler }

    fun removeNotifyParticipantStatusChanged(id: Long) {
        statusChanged.remove(id)
    }

    internal companion object {
        private val ids = AtomicLong()
        fun nextId(): Long = ids.incrementAndGet()
    }
}
