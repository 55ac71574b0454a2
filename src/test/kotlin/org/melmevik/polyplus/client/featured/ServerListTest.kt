package org.melmevik.polyplus.client.featured

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.network.chat.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.mixin.client.MixinJoinMultiplayerScreen
import org.melmevik.polyplus.mixin.client.MixinManageServerScreen
import org.melmevik.polyplus.mixin.field
import org.melmevik.polyplus.mixin.fieldValue
import org.melmevik.polyplus.mixin.handler

/** MP3: the vanilla server list's sort button and the folder rules behind it. */
class ServerListTest {
    @Test
    fun `the sort button joins the edit row, shares it evenly and cycles the sort`() {
        ServerFolders.setSort(ServerFolders.Sort.CUSTOM)
        val screen = object : MixinJoinMultiplayerScreen(Component.literal("Play Multiplayer")) {}
        screen.init(KnotClient.start(), 427, 240)
        val row = listOf("Edit", "Delete", "Back").mapIndexed { index, label ->
            Button(0, 100 + index * 80, 210, 74, 20, label).also { screen.handler("addRenderableWidget", it) }
        }
        screen.field("editButton", row[0])
        screen.handler("polyplus\$initializeFeaturedServers", null)

        val sort = screen.fieldValue("polyplus\$sortButton") as Button
        assertEquals("\u21c5 Custom", sort.getMessage().string)
        // Edit, Delete, sort, Back: four 74 px slots 4 px apart, centred on the 427 px screen.
        val placed = listOf(row[0], row[1], sort, row[2])
        assertEquals(listOf(59, 137, 215, 293), placed.map { it.getX() })
        placed.forEach { assertEquals(74, it.getWidth()); assertEquals(210, it.getY()) }

        sort.onPress()
        assertEquals(ServerFolders.Sort.A_Z, ServerFolders.sort())
        assertEquals("\u21c5 A-Z", sort.getMessage().string)
    }

    @Test
    fun `the edit server screen gets a folder field that is saved under the new address`() {
        ServerFolders.setFolder("old.example.org", "Survival")
        ServerFolders.setFolder("skyblock.example.org", "Skyblock")
        val server = ServerData("Survival", "old.example.org", ServerData.Type.OTHER)
        val screen = object : MixinManageServerScreen(Component.literal("Edit Server Info")) {}
        screen.init(KnotClient.start(), 320, 240)
        val ip = EditBox(screen.fieldValue("font") as net.minecraft.client.gui.Font, 60, 106, 200, 20, Component.literal("Address"))
        val done = Button(0, 60, 240 / 4 + 114, 200, 20, "Done")
        listOf(ip, done).forEach { screen.handler("addRenderableWidget", it) }
        ip.setValue("new.example.org")
        screen.field("serverData", server)
        screen.field("ipEdit", ip)
        screen.handler("polyplus\$addFolderBox", null)

        // Done moves a row down below the new field; the address field stays.
        assertEquals(240 / 4 + 138, done.getY())
        assertEquals(106, ip.getY())
        val (box, pick) = screen.children().drop(2).map { it as AbstractWidget }
        box as EditBox
        assertEquals("Survival", box.getValue())
        (pick as Button).onPress()
        assertEquals("", box.getValue())
        pick.onPress()
        assertEquals("Skyblock", box.getValue())

        screen.handler("polyplus\$saveFolder", null)
        assertEquals("Skyblock", ServerFolders.folderOf("new.example.org"))
        assertEquals(null, ServerFolders.folderOf("old.example.org"))
        ServerFolders.forget("new.example.org")
    }

    @Test
    fun `folders follow the server under any spelling and keep one name up to case`() {
        assertEquals("play.example.org", normalizeServerAddress(" Play.Example.org.:25565 "))
        assertEquals("play.example.org:25566", normalizeServerAddress("play.example.org:25566"))

        ServerFolders.setFolder("PvP.example.org", "PvP")
        ServerFolders.setFolder("duels.example.org", "pvp")
        assertEquals("PvP", ServerFolders.folderOf("pvp.example.org:25565"))
        assertEquals("PvP", ServerFolders.folderOf("duels.example.org"))
        ServerFolders.forget("pvp.example.org")
        ServerFolders.forget("duels.example.org")
        assertEquals(null, ServerFolders.folderOf("duels.example.org"))
    }

    @Test
    fun `layout puts loose servers first and sorts folders and names by the chosen order`() {
        val servers = listOf("b" to "Mini", "a" to null, "c" to "Arena", "d" to "Mini", "e" to null)
        val folders = servers.toMap()
        val layout = { sort: ServerFolders.Sort ->
            ServerFolders.layoutBy(servers.map { it.first }, { folders[it] }, { it }, sort, listOf("Mini", "Arena"))
                .map { it.folder to it.items }
        }
        assertEquals(listOf(null to listOf("a", "e"), "Mini" to listOf("b", "d"), "Arena" to listOf("c")), layout(ServerFolders.Sort.CUSTOM))
        assertEquals(listOf(null to listOf("e", "a"), "Mini" to listOf("d", "b"), "Arena" to listOf("c")), layout(ServerFolders.Sort.Z_A))
    }
}
