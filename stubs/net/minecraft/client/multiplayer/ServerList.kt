// Stand-in for Minecraft's saved-server list (host class, not rebuilt; servers.dat is not read or
// written here): the servers in their stored order and the hidden ones (joined but not saved);
// save() keeps them for this run, where the next load() of any list finds them.
package net.minecraft.client.multiplayer

import net.minecraft.client.Minecraft

class ServerList(private val minecraft: Minecraft?) {
    constructor() : this(null)

    private val servers = ArrayList<ServerData>()
    private val hiddenServers = ArrayList<ServerData>()

    fun load() {
        servers.clear()
        hiddenServers.clear()
        synchronized(stored) {
            servers += stored
            hiddenServers += storedHidden
        }
    }

    fun save() {
        synchronized(stored) {
            stored.clear()
            stored += servers
            storedHidden.clear()
            storedHidden += hiddenServers
        }
    }

    fun size(): Int = servers.size

    operator fun get(index: Int): ServerData = servers[index]

    /** The saved or hidden server at address [ip]. */
    operator fun get(ip: String): ServerData? = servers.firstOrNull { it.ip == ip } ?: hiddenServers.firstOrNull { it.ip == ip }

    fun add(server: ServerData) = add(server, false)

    fun add(server: ServerData, hidden: Boolean) {
        if (hidden) {
            hiddenServers.add(0, server)
            while (hiddenServers.size > MAX_HIDDEN_SERVERS) hiddenServers.removeAt(hiddenServers.size - 1)
        } else {
            servers += server
        }
    }

    /** Moves the hidden server at [ip] into the saved list; null when there is none. */
    fun unhide(ip: String): ServerData? {
        val server = hiddenServers.firstOrNull { it.ip == ip } ?: return null
        hiddenServers.remove(server)
        servers += server
        return server
    }

    fun remove(server: ServerData) {
        if (!servers.remove(server)) hiddenServers.remove(server)
    }

    fun swap(first: Int, second: Int) {
        val server = servers[first]
        servers[first] = servers[second]
        servers[second] = server
    }

    fun replace(index: Int, server: ServerData) {
        servers[index] = server
    }

    /** Intermediary names of [load], [size] and [get]. */
    fun method_2981() = load()
    fun method_2984(): Int = size()
    fun method_2982(index: Int): ServerData = get(index)

    companion object {
        private const val MAX_HIDDEN_SERVERS = 16
        private val stored = ArrayList<ServerData>()
        private val storedHidden = ArrayList<ServerData>()
    }
}
