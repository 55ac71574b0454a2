// Stand-in for Minecraft's saved-server list (host class, not rebuilt): the servers in their stored
// order and the hidden ones (joined but not saved), kept in the game folder's servers.dat (NBT: each
// server's name, address, icon, resource pack choice and whether it is hidden), which load() reads
// and save() writes.
package net.minecraft.client.multiplayer

import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.util.Base64
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.NbtIo
import org.apache.logging.log4j.LogManager

class ServerList(private val minecraft: Minecraft?) {
    constructor() : this(null)

    private val servers = ArrayList<ServerData>()
    private val hiddenServers = ArrayList<ServerData>()

    private val file get() = FabricLoader.getInstance().gameDir.resolve("servers.dat")

    fun load() {
        servers.clear()
        hiddenServers.clear()
        val root = try {
            DataInputStream(Files.newInputStream(file).buffered()).use(NbtIo::read)
        } catch (e: NoSuchFileException) {
            return
        } catch (e: Exception) {
            LOGGER.error("Couldn't load server list", e)
            return
        }
        root.getListOrEmpty("servers").compoundStream().forEach { tag ->
            val server = ServerData(tag.getStringOr("name", ""), tag.getStringOr("ip", ""), ServerData.Type.OTHER)
            tag.getString("icon").ifPresent { server.setIconBytes(Base64.getDecoder().decode(it)) }
            tag.getByte("acceptTextures").ifPresent {
                server.resourcePackStatus = if (it != 0.toByte()) ServerData.ServerPackStatus.ENABLED else ServerData.ServerPackStatus.DISABLED
            }
            if (tag.getByte("hidden").orElse(0) != 0.toByte()) hiddenServers += server else servers += server
        }
    }

    fun save() {
        val list = ListTag()
        fun write(server: ServerData, hidden: Boolean) = list.add(CompoundTag().apply {
            putString("name", server.name)
            putString("ip", server.ip)
            server.iconBytes?.let { putString("icon", Base64.getEncoder().encodeToString(it)) }
            if (server.resourcePackStatus != ServerData.ServerPackStatus.PROMPT) {
                putByte("acceptTextures", if (server.resourcePackStatus == ServerData.ServerPackStatus.ENABLED) 1 else 0)
            }
            putByte("hidden", if (hidden) 1 else 0)
        })
        servers.forEach { write(it, false) }
        hiddenServers.forEach { write(it, true) }
        try {
            // Writes servers.dat in place; Minecraft's ServerList writes a temporary file and
            // swaps it in, keeping the previous list as servers.dat_old.
            DataOutputStream(Files.newOutputStream(file).buffered()).use { NbtIo.write(CompoundTag().apply { put("servers", list) }, it) }
        } catch (e: Exception) {
            LOGGER.error("Couldn't save server list", e)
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
        private val LOGGER = LogManager.getLogger()
    }
}
