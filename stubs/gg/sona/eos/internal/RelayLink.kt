// Stand-in for the EOS SDK's connection to Epic's servers (Epic Online Services, gg.sona.eos; not served by a
// registry): one socket to the relay that the local backend stand-in runs (standin.EosRelay, at the
// `polyplus.eos.relay` setting, host:port) carrying this platform's sign-in, voice rooms and peer-to-peer packets
// among this machine's clients. A message is an int length, then an operation byte and its fields. What comes in
// is kept until the platform's tick hands it to the interfaces, as the SDK runs its callbacks in its tick.
package gg.sona.eos.internal

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread

class RelayLink private constructor(private val socket: Socket) : AutoCloseable {
    private val output = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
    private val incoming = ConcurrentLinkedQueue<ByteArray>()
    private val handlers = ConcurrentHashMap<Int, (DataInputStream) -> Unit>()

    init {
        thread(isDaemon = true, name = "EOS relay") {
            val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
            runCatching { while (true) incoming += ByteArray(input.readInt()).also(input::readFully) }
        }
    }

    /** Handles the messages of [op] that come in, on the tick. */
    fun on(op: Int, handler: (DataInputStream) -> Unit) {
        handlers[op] = handler
    }

    /** Sends one message of [op]; false once the relay is gone. */
    fun send(op: Int, body: DataOutputStream.() -> Unit): Boolean = runCatching {
        val bytes = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeByte(op); body(); flush() } }.toByteArray()
        synchronized(output) {
            output.writeInt(bytes.size)
            output.write(bytes)
            output.flush()
        }
    }.isSuccess

    /** Hands every message that came in since the last tick to its handler. */
    fun dispatch() {
        while (true) {
            val input = DataInputStream(ByteArrayInputStream(incoming.poll() ?: return))
            handlers[input.readUnsignedByte()]?.invoke(input)
        }
    }

    override fun close() = socket.close()

    companion object {
        /** Sign-in: request id and token; answered with the request id, the result's name and the product user id. */
        const val LOGIN = 1
        /** Joining a room: request id, user, room and participant token; answered with the request id and the result's name. */
        const val JOIN = 2
        const val LEAVE = 3
        /** A participant joined or left a room: to, room, participant, joined. */
        const val STATUS = 4
        /** 48 kHz mono audio sent into a room: user (from), room, samples; delivered with the recipient first. */
        const val AUDIO = 5
        /** A participant's audio sending was switched on or off. */
        const val SENDING = 6
        /** A packet on a room's data channel. */
        const val DATA = 7
        /** A peer-to-peer packet: from, to, socket, bytes; delivered as to, from, socket, bytes. */
        const val PACKET = 8

        /** Connects to the relay the `polyplus.eos.relay` setting names; null when none is set or it can't be reached. */
        fun open(): RelayLink? {
            val setting = System.getProperty("polyplus.eos.relay")?.takeIf { ':' in it } ?: return null
            return runCatching { RelayLink(Socket(setting.substringBeforeLast(':'), setting.substringAfterLast(':').toInt())) }.getOrNull()
        }
    }
}
