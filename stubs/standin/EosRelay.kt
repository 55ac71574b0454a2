// Stand-in for Epic Online Services' servers (sign-in, voice rooms, peer-to-peer relays), which this machine
// lacks: a small relay on the loopback interface, started with LocalBackend (its address is the
// `polyplus.eos.relay` setting), that the EOS SDK stand-in (gg.sona.eos, RelayLink) of each client connects to.
// It signs a product user in with the backend token the client hands it (each account has one product user id),
// admits a participant to a voice room with a token the backend issued for that room, tells a room's members who
// joins and leaves, hands a member's audio and data to the room's others, and passes peer-to-peer packets to the
// user they are for, in order. A client that goes away leaves its rooms.
package standin

import gg.sona.eos.EosResult
import gg.sona.eos.internal.RelayLink
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.HexFormat
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class EosRelay(private val signIn: (String) -> String?, private val admits: (String, String, String) -> Boolean) : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val clients = ConcurrentHashMap.newKeySet<Client>()
    private val users = ConcurrentHashMap<String, Client>()
    private val rooms = ConcurrentHashMap<String, MutableSet<String>>()

    /** The `polyplus.eos.relay` setting: host and port. */
    val address: String get() = "localhost:${server.localPort}"

    init {
        thread(isDaemon = true, name = "EOS relay") {
            while (true) clients += Client(runCatching { server.accept() }.getOrNull() ?: break)
        }
    }

    private inner class Client(private val socket: Socket) {
        private val output = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))

        /** The product users signed in through this client. */
        val own = ConcurrentHashMap.newKeySet<String>()

        init {
            thread(isDaemon = true, name = "EOS relay client") { serve() }
        }

        fun send(op: Int, body: DataOutputStream.() -> Unit) {
            val bytes = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeByte(op); body(); flush() } }.toByteArray()
            synchronized(output) {
                runCatching {
                    output.writeInt(bytes.size)
                    output.write(bytes)
                    output.flush()
                }
            }
        }

        private fun serve() {
            val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
            runCatching {
                while (true) {
                    val message = DataInputStream(ByteArrayInputStream(ByteArray(input.readInt()).also(input::readFully)))
                    handle(this, message.readUnsignedByte(), message)
                }
            }
            clients -= this
            for (user in own) {
                if (!users.remove(user, this)) continue
                for ((room, members) in rooms) if (members.remove(user)) tell(room, user, false)
            }
        }

        fun close() = socket.close()
    }

    private fun handle(client: Client, op: Int, input: DataInputStream) {
        when (op) {
            RelayLink.LOGIN -> {
                val request = input.readInt()
                val user = signIn(input.readUTF())
                if (user != null) {
                    users[user] = client
                    client.own += user
                }
                client.send(RelayLink.LOGIN) {
                    writeInt(request)
                    writeUTF((if (user != null) EosResult.Success else EosResult.InvalidAuth).name)
                    writeUTF(user.orEmpty())
                }
            }
            RelayLink.JOIN -> {
                val request = input.readInt()
                val user = input.readUTF()
                val room = input.readUTF()
                val admitted = user in client.own && admits(room, user, input.readUTF())
                client.send(RelayLink.JOIN) { writeInt(request); writeUTF((if (admitted) EosResult.Success else EosResult.InvalidAuth).name) }
                if (!admitted) return
                val members = rooms.computeIfAbsent(room) { ConcurrentHashMap.newKeySet() }
                tell(room, user, true)
                for (other in members) if (other != user) client.send(RelayLink.STATUS) { writeUTF(user); writeUTF(room); writeUTF(other); writeBoolean(true) }
                members += user
            }
            RelayLink.LEAVE -> {
                val user = input.readUTF()
                val room = input.readUTF()
                if (user in client.own && rooms[room]?.remove(user) == true) tell(room, user, false)
            }
            RelayLink.AUDIO, RelayLink.SENDING, RelayLink.DATA -> {
                val user = input.readUTF()
                val room = input.readUTF()
                val rest = input.readAllBytes()
                val members = rooms[room]?.takeIf { user in client.own && user in it } ?: return
                for (other in members) if (other != user) users[other]?.send(op) { writeUTF(other); writeUTF(room); writeUTF(user); write(rest) }
            }
            RelayLink.PACKET -> {
                val from = input.readUTF()
                val to = input.readUTF()
                val socket = input.readUTF()
                val rest = input.readAllBytes()
                if (from in client.own) users[to]?.send(RelayLink.PACKET) { writeUTF(to); writeUTF(from); writeUTF(socket); write(rest) }
            }
        }
    }

    /** Tells [room]'s members (other than [user]) that [user] joined or left. */
    private fun tell(room: String, user: String, joined: Boolean) {
        for (other in rooms[room].orEmpty()) {
            if (other != user) users[other]?.send(RelayLink.STATUS) { writeUTF(other); writeUTF(room); writeUTF(user); writeBoolean(joined) }
        }
    }

    override fun close() {
        server.close()
        clients.forEach { it.close() }
    }
}

/** The product user id of [account] (a UUID): 32 hex digits, as Epic's are, the same for every sign-in. */
internal fun productUserIdOf(account: String): String =
    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(account.lowercase().toByteArray())).take(32)
