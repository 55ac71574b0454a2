// Stand-in for Minecraft's multiplayer server list widget (host class, not rebuilt): a row per saved
// server and the selected row.
package net.minecraft.client.gui.screens.multiplayer

import net.minecraft.client.gui.components.AbstractSelectionList
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.ServerList

open class ServerSelectionList(private val screen: JoinMultiplayerScreen) : AbstractSelectionList<ServerSelectionList.Entry>() {
    private val entries = ArrayList<Entry>()
    private var selected: Entry? = null

    override fun children(): List<Entry> = entries

    fun getSelected(): Entry? = selected

    fun setSelected(entry: Entry?) {
        selected = entry
        screen.onSelectedChange()
    }

    /** Rebuilds the rows from [servers], keeping the selection while its server is still there. */
    fun updateOnlineServers(servers: ServerList) {
        entries.clear()
        for (index in 0 until servers.size()) entries += OnlineServerEntry(servers.get(index))
        val kept = (selected as? OnlineServerEntry)?.let { old -> entries.firstOrNull { (it as OnlineServerEntry).getServerData() === old.getServerData() } }
        setSelected(kept)
    }

    abstract class Entry : AbstractSelectionList.Entry<Entry>()

    open class OnlineServerEntry(private val serverData: ServerData) : Entry() {
        fun getServerData(): ServerData = serverData
    }
}
