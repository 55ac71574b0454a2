// Stand-in for Minecraft's LAN world detection (host class, not rebuilt): listens for the worlds
// opened to LAN on this network (the game's multicast announcements on 224.0.2.60:4445) and keeps
// the ones heard, for the server list to drain.
package net.minecraft.client.server

import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface

object LanServerDetection {
    data class LanServer(val motd: String, val address: String)

    class LanServerList {
        private val servers = ArrayList<LanServer>()
        private var dirty = false

        /** The servers heard, when some came or changed since the last call; else null. */
        @Synchronized
        fun takeDirtyServers(): List<LanServer>? {
            if (!dirty) return null
            dirty = false
            return ArrayList(servers)
        }

        @Synchronized
        fun addServer(ping: String, address: InetAddress) {
            val motd = ping.substringAfter("[MOTD]", "").substringBefore("[/MOTD]").ifEmpty { "missing no" }
            val port = ping.substringAfter("[AD]", "").substringBefore("[/AD]")
            if (port.isEmpty()) return
            val server = LanServer(motd, "${address.hostAddress}:$port")
            if (server !in servers) {
                servers.removeAll { it.address == server.address }
                servers += server
                dirty = true
            }
        }
    }

    class LanServerDetector(private val serverList: LanServerList) : Thread("LanServerDetector") {
        private val group = InetAddress.getByName("224.0.2.60")
        private val socket = MulticastSocket(4445).apply {
            soTimeout = 5000
            joinGroup(InetSocketAddress(group, 4445), NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()))
        }

        init {
            isDaemon = true
        }

        override fun run() {
            val buffer = ByteArray(1024)
            while (!isInterrupted) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (_: java.net.SocketTimeoutException) {
                    continue
                } catch (_: java.io.IOException) {
                    break
                }
                serverList.addServer(String(packet.data, packet.offset, packet.length, Charsets.UTF_8), packet.address)
            }
            socket.close()
        }

        override fun interrupt() {
            super.interrupt()
            socket.close()
        }
    }
}
