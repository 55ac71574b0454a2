package org.melmevik.polyplus.client.network.eos

import gg.sona.eos.EosPlatform
import gg.sona.eos.common.ProductUserId
import kotlinx.coroutines.future.await
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * One running EOS platform and its signed-in product user. Every SDK call has to run on the SDK tick:
 * [onTick] and [callOnTick] queue work there and [tick] runs it, then the platform's own tick, then hands
 * each packet that came in to [onPacket]. P2P sockets are opened, accepted and written through it by name
 * ([EosP2PSocketId]).
 */
class EosSdkBridge(
    private val platform: EosPlatform,
    @get:JvmName("localUserOrNull") val localUser: EosProductUserId?,
    val rtcEnabled: Boolean,
    private val onPacket: (Received) -> Unit = {},
) {
    enum class PacketReliability(val reliable: Boolean, val ordered: Boolean) {
        UnreliableUnordered(false, false),
        ReliableUnordered(true, false),
        ReliableOrdered(true, true),
    }

    /** A packet that came in on [socket] from [remote]. */
    class Received(val socket: EosP2PSocketId, val remote: EosProductUserId, val data: ByteBuffer)

    private val queue = ConcurrentLinkedQueue<(EosPlatform) -> Unit>()

    fun getLocalUser(): EosProductUserId? = localUser

    /** Queues [block] for the next SDK tick. */
    fun onTick(block: (EosPlatform) -> Unit) {
        queue += block
    }

    /** Runs [block] on the SDK tick and waits for the future it returns; [name] tells failures apart. */
    suspend fun <T> callOnTick(name: String, block: (EosPlatform) -> CompletableFuture<T>): T {
        val result = CompletableFuture<T>()
        onTick { sdk ->
            runCatching { block(sdk) }.fold(
                { it.whenComplete { value, error -> if (error != null) result.completeExceptionally(error) else result.complete(value) } },
                { result.completeExceptionally(IllegalStateException("$name failed", it)) },
            )
        }
        return result.await()
    }

    /** Runs the queued SDK work and the platform's tick, and hands on what came in; called once per client tick. */
    fun tick() {
        while (true) (queue.poll() ?: break).invoke(platform)
        platform.tick()
        val local = localUser ?: return
        while (true) {
            val packet = platform.p2p.receivePacket(id(local)) ?: return
            onPacket(Received(EosP2PSocketId(packet.socket), EosProductUserId(packet.remote.toStringValue()), ByteBuffer.wrap(packet.data)))
        }
    }

    fun addConnectionRequestHandler(socket: EosP2PSocketId, handler: (EosProductUserId) -> Unit) {
        val local = localUser ?: return
        onTick { it.p2p.addNotifyPeerConnectionRequest(id(local), socket.name) { remote -> handler(EosProductUserId(remote.toStringValue())) } }
    }

    fun acceptConnection(socket: EosP2PSocketId, remote: EosProductUserId) {
        val local = localUser ?: return
        onTick { it.p2p.acceptConnection(id(local), id(remote), socket.name) }
    }

    fun closeConnection(socket: EosP2PSocketId, remote: EosProductUserId) {
        val local = localUser ?: return
        onTick { it.p2p.closeConnection(id(local), id(remote), socket.name) }
    }

    /** Sends the remaining bytes of [data] to [remote]; copied now, since callers reuse their buffers. */
    fun sendPacket(socket: EosP2PSocketId, remote: EosProductUserId, data: ByteBuffer, reliability: PacketReliability) {
        val local = localUser ?: return
        val bytes = ByteArray(data.remaining()).also { data.duplicate().get(it) }
        onTick { it.p2p.sendPacket(id(local), id(remote), socket.name, bytes, reliability.reliable, reliability.ordered) }
    }

    private fun id(user: EosProductUserId): ProductUserId = ProductUserId.fromString(user.raw)
}
