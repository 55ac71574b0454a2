// Stand-in for Minecraft's multiplayer server list widget (host class, not rebuilt): a row per saved
// server, then the LAN header and a row per LAN world (none found here), and the selected row, which
// the screen is told of.
package net.minecraft.client.gui.screens.multiplayer

import net.minecraft.client.gui.components.AbstractSelectionList
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.ServerList
import org.melmevik.polyplus.client.featured.FeaturedServerEntryAccess
import org.melmevik.polyplus.client.featured.FeaturedServerRowRegistry

open class ServerSelectionList(private val screen: JoinMultiplayerScreen) : AbstractSelectionList<ServerSelectionList.Entry>() {
    private val onlineServers: MutableList<OnlineServerEntry> = ArrayList()
    private val lanHeader: Entry = LANHeader()
    private val networkServers: MutableList<Entry> = ArrayList()

    override fun setSelected(entry: Entry?) {
        super.setSelected(entry)
        screen.onSelectedChange()
    }

    /** Rebuilds the rows from [servers]. */
    fun updateOnlineServers(servers: ServerList) {
        onlineServers.clear()
        for (index in 0 until servers.size()) onlineServers += OnlineServerEntry(screen, servers.get(index))
        refreshEntries()
    }

    /** The saved servers, the LAN header and the LAN worlds, keeping the selection while its server is still there. */
    private fun refreshEntries() {
        val kept = (getSelected() as? OnlineServerEntry)?.getServerData()
        clearEntries()
        onlineServers.forEach(::addEntry)
        addEntry(lanHeader)
        networkServers.forEach(::addEntry)
        setSelected(onlineServers.firstOrNull { it.getServerData() === kept })
    }

    abstract class Entry : AbstractSelectionList.Entry<Entry>()

    /** The row "scanning for games on your local network". */
    class LANHeader : Entry()

    // In the game MixinOnlineServerEntryRow adds the featured row it shows (FeaturedServerEntryAccess); the stand-in
    // launcher applies no mixins, so the stand-in holds it, as Mixin would merge it.
    open class OnlineServerEntry(private val screen: JoinMultiplayerScreen, private val serverData: ServerData) : Entry(), FeaturedServerEntryAccess {
        private var featuredRow: FeaturedServerRowRegistry.Row? = null

        fun getServerData(): ServerData = serverData

        override fun `polyplus$featuredRow`(): FeaturedServerRowRegistry.Row? = featuredRow

        override fun `polyplus$setFeaturedRow`(row: FeaturedServerRowRegistry.Row?) {
            featuredRow = row
        }
    }
}
