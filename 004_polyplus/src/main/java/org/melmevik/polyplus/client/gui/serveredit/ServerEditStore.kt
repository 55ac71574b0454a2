/*
 * Applies add, edit and delete of servers to the lobby server list, each step loading a fresh
 * list, changing it and saving it. save chooses add or update, then, when a folder is given,
 * assigns the folder to the new address. It forgets the old address's folder only if the address
 * changed after normalization and no saved entry still uses it. delete also dismisses the featured
 * entry for the address and forgets its folder once no entry has that address.
 */
package org.melmevik.polyplus.client.gui.serveredit

import net.minecraft.client.Minecraft
import org.melmevik.polyplus.client.featured.FeaturedServers
import org.melmevik.polyplus.client.featured.ServerFolders
import org.melmevik.polyplus.client.featured.normalizeServerAddress
import org.melmevik.polyplus.client.lobby.LobbyServerData
import org.melmevik.polyplus.client.lobby.LobbyServerList

object ServerEditStore {
    fun save(
        server: LobbyServerData?,
        index: Int,
        name: String,
        address: String,
        packStatus: LobbyServerData.ServerPackStatus,
        folder: String? = null,
    ) {
        val previousAddress = server?.ip
        if (server == null) {
            add(name, address, packStatus)
        } else {
            update(server, index, name, address, packStatus)
        }

        // A null folder leaves folder assignments untouched.
        if (folder == null) return

        // The list is reloaded here, so the check sees the entries already saved by add or update.
        if (previousAddress != null && previousAddress.normalizeServerAddress() != address.normalizeServerAddress() &&
            !loadList().has(previousAddress)
        ) {
            ServerFolders.forget(previousAddress)
        }
        ServerFolders.setFolder(address, folder)
    }

    fun delete(server: LobbyServerData, index: Int) {
        FeaturedServers.dismissMultiplayerByAddress(server.ip)
        val list = loadList()
        list.find(server, index)?.let(list::remove)
        list.save()
        if (!list.has(server.ip)) ServerFolders.forget(server.ip)
    }

    private fun LobbyServerList.has(address: String): Boolean {
        val normalized = address.normalizeServerAddress()
        // Addresses are compared in normalized form, so different spellings of the same address
        // count as present.
        return (0 until size).any { get(it).ip.normalizeServerAddress() == normalized }
    }

    private fun add(name: String, address: String, packStatus: LobbyServerData.ServerPackStatus) {
        val data = LobbyServerData(name, address, LobbyServerData.Type.OTHER).apply {
            resourcePackStatus = packStatus
        }
        loadList().apply {
            // If the address matches a hidden entry, that entry is reused with the new name, icon
            // and pack status instead of adding a duplicate.
            val hidden = unhide(address)
            if (hidden != null) {
                hidden.copyNameIconFrom(data)
                hidden.resourcePackStatus = packStatus
            } else {
                add(data, false)
            }
            save()
        }
    }

    private fun update(
        server: LobbyServerData,
        index: Int,
        name: String,
        address: String,
        packStatus: LobbyServerData.ServerPackStatus,
    ) {
        loadList().apply {
            val entry = find(server, index)
            // When no stored entry is found, the passed server is appended and edited directly;
            // otherwise both the stored entry and the passed object receive the new values.
            if (entry == null) add(server, false)
            listOfNotNull(entry, server).forEach {
                it.name = name
                it.ip = address
                it.setState(LobbyServerData.State.INITIAL)
                it.resourcePackStatus = packStatus
            }
            save()
        }
    }

    private fun loadList(): LobbyServerList {
        val mc = Minecraft.m_20213497()
        return LobbyServerList(mc).apply { load() }
    }

    // Prefers the entry at the given index, then any matching entry, then a lookup by address.
    private fun LobbyServerList.find(server: LobbyServerData, index: Int): LobbyServerData? {
        // An out-of-range index skips straight to the scan.
        if (index in 0 until size) {
            val entry = get(index)
            if (entry.matches(server)) return entry
        }
        return (0 until size).map { get(it) }.firstOrNull { it.matches(server) } ?: get(server.ip)
    }

    /**
     * Both address and name must match, so two entries sharing an address but named differently
     * are told apart.
     */
    private fun LobbyServerData.matches(other: LobbyServerData): Boolean =
        ip == other.ip && name == other.name
}
