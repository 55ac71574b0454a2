// Stand-in for the EOS SDK Java bindings' RTC data-channel interface (Epic Online Services, gg.sona.eos; not
// served by a registry). Without the native SDK no packet goes out (EosResult.NotConfigured) and none comes
// in; notifications are kept until removed.
package gg.sona.eos.rtc

import gg.sona.eos.EosResult
import gg.sona.eos.common.ProductUserId
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

class EosRtcData {
    private val received = ConcurrentHashMap<Long, (DataReceivedInfo) -> Unit>()

    class DataReceivedInfo(val sender: ProductUserId, val data: ByteArray)

    fun updateSending(user: ProductUserId, room: String, enabled: Boolean): CompletableFuture<EosResult> =
        CompletableFuture.completedFuture(EosResult.NotConfigured)

    fun sendData(user: ProductUserId, room: String, data: ByteArray): EosResult = EosResult.NotConfigured

    fun addNotifyDataReceived(user: ProductUserId, room: String, handler: (DataReceivedInfo) -> Unit): Long =
        EosRtc.nextId().also { received[it] = handler }

    fun removeNotifyDataReceived(id: Long) {
        received.remove(id)
    }
}
