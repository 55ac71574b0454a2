package org.melmevik.polyplus.client.gui.serveredit

import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.ServerList
import org.melmevik.polyplus.client.featured.FeaturedServers
import org.melmevik.polyplus.client.featured.ServerFolders
import org.melmevik.polyplus.client.featured.normalizeServerAddress

/**
 * Persists a server edit to the client server list.
 */
internal object ServerEditStore {

    /**
     * Applies a save from the edit screen. [folder] `null` touches no folder membership; a
     * non-null value assigns the saved address to that folder. When the address of an edited
     * [server] changed and no list entry still uses the old address, the old membership is
     * forgotten first.
     */
    fun save(
        server: ServerData?,
        index: Int,
        name: String,
        address: String,
        packStatus: ServerData.ServerPackStatus,
        folder: String? = null,
    ) {
        val oldAddress = server?.ip
        if (server == null) add(name, address, packStatus) else update(server, index, name, address, packStatus)
        if (folder == null) return
        // Addresses are compared normalized, so an edit that normalizes to the same address does
        // not count as a move.
        if (oldAddress != null && normalizeServerAddress(oldAddress) != normalizeServerAddress(address)) {
            // This load happens after the write, so the check sees the list as just saved.
            if (!loadList().has(oldAddress)) ServerFolders.forget(oldAddress)
        }
        ServerFolders.setFolder(address, folder)
    }

    /**
     * Removes [server] after dismissing its featured entry, and forgets its folder membership
     * when no other entry uses the address.
     */
    fun delete(server: ServerData, index: Int) {
        val address = server.ip
        FeaturedServers.dismissMultiplayerByAddress(address)
        val list = loadList()
        find(list, server, index)?.let { list.remove(it) }
        list.save()
        // Checked after the save, so other entries sharing the address, even when written
        // differently, keep the folder.
        if (!list.has(server.ip)) ServerFolders.forget(server.ip)
    }

    private fun ServerList.has(address: String): Boolean {
        val key = normalizeServerAddress(address)
        return (0 until size()).any { normalizeServerAddress(get(it).ip) == key }
    }

    private fun add(name: String, address: String, packStatus: ServerData.ServerPackStatus) {
        val draft = ServerData(name, address, ServerData.Type.OTHER).apply {
            resourcePackStatus = packStatus
        }
        val list = loadList()
        // A hidden entry for this address is restored instead of adding a second entry.
        val restored = list.unhide(address)
        if (restored != null) {
            // The restored entry takes the edited values.
            restored.copyNameIconFrom(draft)
            restored.resourcePackStatus = packStatus
        } else {
            list.add(draft, false)
        }
        list.save()
    }

    private fun update(
        server: ServerData,
        index: Int,
        name: String,
        address: String,
        packStatus: ServerData.ServerPackStatus,
    ) {
        val list = loadList()
        val entry = find(list, server, index)
        // When the entry can't be found, the given server is re-added so the edit isn't lost;
        // both it and any found entry receive the edits.
        if (entry == null) list.add(server, false)
        // A found entry and the given server may be separate objects; both get the edits so the
        // caller's copy matches what is saved.
        listOfNotNull(entry, server).forEach {
            it.name = name
            it.ip = address
            // Reset to INITIAL so status obtained for the old address is not kept.
            it.setState(ServerData.State.INITIAL)
            it.resourcePackStatus = packStatus
        }
        list.save()
    }

    /**
     * Each call reads the list from disk again, so edits saved through earlier loads are picked
     * up.
     */
    private fun loadList(): ServerList = ServerList(Minecraft.getInstance()).apply { load() }

    /** Matches the entry at [index] first, then any entry with the same address and name,
     * then the first entry with the same address. */
    private fun find(list: ServerList, server: ServerData, index: Int): ServerData? {
        if (index in 0 until list.size()) {
            val exact = list[index]
            if (exact.matches(server)) return exact
        }
        val all = (0 until list.size()).map { list[it] }
        // These matches compare the raw address; only has() normalizes it.
        return all.firstOrNull { it.matches(server) }
            ?: list[server.ip]
    }

    private fun ServerData.matches(other: ServerData): Boolean = ip == other.ip && name == other.name
}
