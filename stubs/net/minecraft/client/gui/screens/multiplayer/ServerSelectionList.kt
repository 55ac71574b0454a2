// Stand-in for Minecraft's multiplayer server list widget (host class, not rebuilt): a row per saved
// server, then the LAN header and a row per LAN world (none found here), and the selected row, which
// the screen is told of. MixinServerSelectionList is merged in, as Mixin merges it into the game's
// class: the fields it shadows are the list's, its hooks run at the head and the end of refreshEntries.
// A saved server's row shows its icon's place, name and address; a click on the icon's right half
// joins it, on its left half moves it up or down, as the game's rows do.
package net.minecraft.client.gui.screens.multiplayer

import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.AbstractSelectionList
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.ServerList
import org.melmevik.polyplus.mixin.client.MixinOnlineServerEntryRow
import org.melmevik.polyplus.mixin.client.MixinServerSelectionList
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

open class ServerSelectionList(private val screen: JoinMultiplayerScreen) : MixinServerSelectionList() {
    private val onlineServers: MutableList<OnlineServerEntry> = ArrayList()
    private val lanHeader: Entry = LANHeader()
    private val networkServers: MutableList<Entry> = ArrayList()

    init {
        // The list's own fields are the ones the mixin shadows (in the game they are one field each).
        for ((name, value) in listOf("screen" to screen, "onlineServers" to onlineServers, "lanHeader" to lanHeader, "networkServers" to networkServers)) {
            MixinServerSelectionList::class.java.getDeclaredField(name).apply { isAccessible = true }.set(this, value)
        }
    }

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
        MixinHandlers.call(this, "polyplus\$rememberSelection", CallbackInfo("refreshEntries", false))
        val kept = (getSelected() as? OnlineServerEntry)?.getServerData()
        clearEntries()
        onlineServers.forEach(::addEntry)
        addEntry(lanHeader)
        networkServers.forEach(::addEntry)
        setSelected(onlineServers.firstOrNull { it.getServerData() === kept })
        MixinHandlers.call(this, "polyplus\$appendFeaturedEntries", CallbackInfo("refreshEntries", false))
    }

    abstract class Entry : AbstractSelectionList.Entry<Entry>()

    /** The row "scanning for games on your local network". */
    class LANHeader : Entry() {
        override fun extractContent(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, hovered: Boolean, partialTick: Float) =
            graphics.text(Font(), "Scanning for games on your local network", getX() + 2, getY() + 12, GREY)
    }

    // In the game MixinOnlineServerEntryRow is merged into the entry (the featured row it shows, its draw and click
    // hooks); the stand-in launcher applies no mixins, so the stand-in extends it and runs its hooks, as Mixin would.
    open class OnlineServerEntry(private val screen: JoinMultiplayerScreen, private val serverData: ServerData) : MixinOnlineServerEntryRow() {
        init {
            MixinOnlineServerEntryRow::class.java.getDeclaredField("screen").apply { isAccessible = true }.set(this, screen)
        }

        fun getServerData(): ServerData = serverData

        override fun extractContent(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, hovered: Boolean, partialTick: Float) {
            MixinHandlers.call(this, "polyplus\$beforeRender", graphics, mouseX, mouseY, hovered, partialTick, CallbackInfo("extractContent", false))
            graphics.fill(getX(), getY(), getX() + ICON_SIZE, getY() + ICON_SIZE, ICON)
            graphics.text(Font(), serverData.name, getX() + ICON_SIZE + 3, getY() + 1, WHITE)
            graphics.text(Font(), serverData.ip, getX() + ICON_SIZE + 3, getY() + 12, GREY)
            MixinHandlers.call(this, "polyplus\$afterRender", graphics, mouseX, mouseY, hovered, partialTick, CallbackInfo("extractContent", false))
        }

        override fun mouseClicked(event: MouseButtonEvent, doubleClick: Boolean): Boolean {
            val head = CallbackInfoReturnable<Boolean>("mouseClicked", true)
            MixinHandlers.call(this, "polyplus\$mouseClicked", event, doubleClick, head)
            if (head.isCancelled) return head.returnValue
            val x = event.x() - getX()
            val y = event.y() - getY()
            val rows = screen.`polyplus$serverSelectionList`()?.children() ?: return false
            val index = rows.indexOf(this)
            when {
                x > ICON_SIZE / 2 && x < ICON_SIZE || doubleClick -> screen.joinSelectedServer()
                x < ICON_SIZE / 2 && y < ICON_SIZE / 2 && index > 0 -> swap(index, index - 1)
                x < ICON_SIZE / 2 && y > ICON_SIZE / 2 && index < rows.size - 1 -> swap(index, index + 1)
            }
            return true
        }

        /** Swaps this row's server with the one of row [to] and selects it there (MixinOnlineServerEntryRow's head hook first). */
        private fun swap(from: Int, to: Int) {
            val head = CallbackInfo("swap", true)
            MixinHandlers.call(this, "polyplus\$moveShownRow", from, to, head)
            if (head.isCancelled) return
            val list = screen.`polyplus$serverSelectionList`() ?: return
            screen.getServers().swap(from, to)
            list.updateOnlineServers(screen.getServers())
            list.setSelected(list.children()[to])
        }
    }

    private companion object {
        const val ICON_SIZE = 32
        const val ICON = 0xFF555555.toInt()
        const val WHITE = 0xFFFFFFFF.toInt()
        const val GREY = 0xFF808080.toInt()
    }
}
