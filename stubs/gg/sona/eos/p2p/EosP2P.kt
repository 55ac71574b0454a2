// Stand-in for the EOS SDK Java bindings' P2P interface (Epic Online Services, gg.sona.eos; not served by a
// registry). Peer-to-peer sockets are set up through Epic's servers; here packets go through the local relay to
// the named user, in the order sent (every send is reliable and ordered). A packet on a connection this user
// hasn't opened (accepted, or sent on) is held and tells the socket's request handlers who asks; accepting opens
// it and hands the held packets on. What came in is read with receivePacket.
package gg.sona.eos.p2p

import gg.sona.eos.EosResult
import gg.sona.eos.common.ProductUserId
import gg.sona.eos.internal.RelayLink
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong

class EosP2P internal constructor(private val relay: RelayLink) {
    class ReceivedPacket(val remote: ProductUserId, val socket: String, val data: ByteArray)

    private class Request(val local: ProductUserId, val socket: String, val handler: (ProductUserId) -> Unit)

    /** One user's connection with a remote user on a socket. */
    private data class Connection(val local: String, val remote: String, val socket: String)

    private val requests = ConcurrentHashMap<Long, Request>()
    private val ids = AtomicLong()
    private val open = ConcurrentHashMap.newKeySet<Connection>()
    private val held = ConcurrentHashMap<Connection, MutableList<ByteArray>>()
    private val received = ConcurrentHashMap<String, ConcurrentLinkedQueue<ReceivedPacket>>()

    init {
        relay.on(RelayLink.PACKET) { input ->
            val local = input.readUTF()
            val remote = input.readUTF()
            val connection = Connection(local, remote, input.readUTF())
            val data = ByteArray(input.readInt()).also(input::readFully)
            if (connection in open) {
                deliver(connection, data)
                return@on
            }
            // Held until accepted; only the first packets are kept, as a connection that is never accepted times out.
            held.computeIfAbsent(connection) { ArrayList() }.let { if (it.size < HELD) it += data }
            val asking = ProductUserId.fromString(remote)
            requests.values.filter { it.local.toStringValue() == local && it.socket == connection.socket }.forEach { it.handler(asking) }
        }
    }

    private fun deliver(connection: Connection, data: ByteArray) {
        received.computeIfAbsent(connection.local) { ConcurrentLinkedQueue() } +=
            ReceivedPacket(ProductUserId.fromString(connection.remote), connection.socket, data)
    }

    fun addNotifyPeerConnectionRequest(local: ProductUserId, socket: String, handler: (ProductUserId) -> Unit): Long =
        ids.incrementAndGet().also { requests[it] = Request(local, socket, handler) }

    fun removeNotifyPeerConnectionRequest(id: Long) {
        requests.remove(id)
    }

    fun acceptConnection(local: ProductUserId, remote: ProductUserId, socket: String): EosResult {
        val connection = Connection(local.toStringValue(), remote.toStringValue(), socket)
        open += connection
        held.remove(connection)?.forEach { deliver(connection, it) }
        return EosResult.Success
    }

    fun closeConnection(local: ProductUserId, remote: ProductUserId, socket: String): EosResult {
        val connection = Connection(local.toStringValue(), remote.toStringValue(), socket)
        open -= connection
        held.remove(connection)
        return EosResult.Success
    }

    /** Sends [data] to [remote]; sending opens the connection on this side, as accepting does. */
    fun sendPacket(local: ProductUserId, remote: ProductUserId, socket: String, data: ByteArray, reliable: Boolean, ordered: Boolean): EosResult {
        open += Connection(local.toStringValue(), remote.toStringValue(), socket)
        val sent = relay.send(RelayLink.PACKET) {
            writeUTF(local.toStringValue())
            writeUTF(remote.toStringValue())
            writeUTF(socket)
            writeInt(data.size)
            write(data)
        }
        return if (sent) EosResult.Success else EosResult.NotConfigured
    }

    /** The next packet that came in for [local] on an open connection, if any. */
    fun receivePacket(local: ProductUserId): ReceivedPacket? = received[local.toStringValue()]?.poll()

    private companion object {
        const val HELD = 64
    }
}
