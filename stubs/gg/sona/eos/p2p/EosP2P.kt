// Stand-in for the EOS SDK Java bindings' P2P interface (Epic Online Services, gg.sona.eos; not served by a
// registry). Peer-to-peer sockets are set up through Epic's servers, which this build can't reach: accepts
// and sends answer EosResult.NotConfigured; request notifications are kept until removed and never fire.
package gg.sona.eos.p2p

import gg.sona.eos.EosResult
import gg.sona.eos.common.ProductUserId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class EosP2P {
    private val requests = ConcurrentHashMap<Long, (ProductUserId) -> Unit>()
    private val ids = AtomicLong()

    fun addNotifyPeerConnectionRequest(local: ProductUserId, socket: String, handler: (ProductUserId) -> Unit): Long =
        ids.incrementAndGet().also { requests[it] = handler }

    fun removeNotifyPeerConnectionRequest(id: Long) {
        requests.remove(id)
    }

    fun acceptConnection(local: ProductUserId, remote: ProductUserId, socket: String): EosResult = EosResult.NotConfigured

    fun closeConnection(local: ProductUserId, remote: ProductUserId, socket: String): EosResult = EosResult.NotConfigured

    fun sendPacket(local: ProductUserId, remote: ProductUserId, socket: String, data: ByteArray, reliable: Boolean, ordered: Boolean): EosResult =
        EosResult.NotConfigured
}
