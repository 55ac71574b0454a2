// Stand-in for Minecraft's saved-server list (host class, not rebuilt; servers.dat is not read or
// written here): the servers in their stored order.
package net.minecraft.client.multiplayer

class ServerList {
    private val servers = ArrayList<ServerData>()

    fun size(): Int = servers.size

    fun get(index: Int): ServerData = servers[index]

    fun add(server: ServerData) {
        servers += server
    }

    fun remove(server: ServerData) {
        servers.remove(server)
    }
}
