// Stand-in for the EOS SDK Java bindings' RTC data-channel interface (Epic Online Services, gg.sona.eos; not
// served by a registry): once a joined user switches sending on, its packets go through the local relay to the
// room's other members, whose data handlers get them on a later tick.
package gg.sona.eos.rtc

import gg.sona.eos.EosResult
import gg.sona.eos.common.ProductUserId
import gg.sona.eos.internal.RelayLink
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

class EosRtcData internal constructor(private val relay: RelayLink) {
    private val received = ConcurrentHashMap<Long, EosRtc.Hook<DataReceivedInfo>>()
    private val sending = ConcurrentHashMap.newKeySet<Pair<String, String>>()

    class DataReceivedInfo(val sender: ProductUserId, val data: ByteArray)

    init {
        relay.on(RelayLink.DATA) { input ->
            val user = input.readUTF()
            val room = input.readUTF()
            val info = DataReceivedInfo(ProductUserId.fromString(input.readUTF()), ByteArray(input.readInt()).also(input::readFully))
            received.values.filter { it.user == user && it.room == room }.forEach { it.handler(info) }
        }
    }

    internal fun left(user: String, room: String) {
        sending -= user to room
    }

    fun updateSending(user: ProductUserId, room: String, enabled: Boolean): CompletableFuture<EosResult> {
        if (enabled) sending += user.toStringValue() to room else sending -= user.toStringValue() to room
        return CompletableFuture.completedFuture(EosResult.Success)
    }

    fun sendData(user: ProductUserId, room: String, data: ByteArray): EosResult {
        if (user.toStringValue() to room !in sending) return EosResult.InvalidParameters
        val sent = relay.send(RelayLink.DATA) {
            writeUTF(user.toStringValue())
            writeUTF(room)
            writeInt(data.size)
            write(data)
        }
        return if (sent) EosResult.Success else EosResult.NotConfigured
    }

    fun addNotifyDataReceived(user: ProductUserId, room: String, handler: (DataReceivedInfo) -> Unit): Long =
        EosRtc.nextId().also { received[it] = EosRtc.Hook(user.toStringValue(), room, handler) }

    fun removeNotifyDataReceived(id: Long) {
        received.remove(id)
    }
}
