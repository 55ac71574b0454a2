/*
 * Covers how saved servers, their folders and the sort order behave across the game's own server
 * list code and the mod's additions to it. Servers are written through the edit store into
 * servers.dat, folders are kept per normalized address, and ServerFolders holds the sort order and
 * builds the grouped layout the list screen shows. Several tests drive the real screens and then
 * remove the servers and folders they added, since servers.dat and the folder entries outlive each
 * test.
 */
package org.melmevik.polyplus.client.featured

import java.nio.file.Files
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.ManageServerScreen
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.ServerList
import net.minecraft.network.chat.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.serveredit.ServerEditStore
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.client.gui.screens.overTheGamesTitle
import org.melmevik.polyplus.mixin.client.MixinJoinMultiplayerScreen
import org.melmevik.polyplus.mixin.field
import org.melmevik.polyplus.mixin.fieldValue
import org.melmevik.polyplus.mixin.handler

/** The vanilla server list's sort button, the server editor's folder field and the folder rules behind them. */
class ServerListTest {
    /** The servers added (one in a folder) are kept in the game folder's servers.dat, which the next start lists in their order. */
    @Test
    fun `servers added are saved to servers dat, which the next start lists in their order`() {
        val file = FabricLoader.getInstance().gameDir.resolve("servers.dat")
        ServerEditStore.save(null, -1, "Kept A", "a.kept.example.org", ServerData.ServerPackStatus.PROMPT)
        // The second server is added under the folder "Kept", the first has none.
        ServerEditStore.save(null, -1, "Kept B", "b.kept.example.org", ServerData.ServerPackStatus.PROMPT, "Kept")
        // The bytes are read before deleting so the same file can be written back, as the next
        // start would find it.
        val saved = Files.readAllBytes(file)
        try {
            // A fresh game folder lists none; the next start finds the file the last one wrote.
            Files.delete(file)
            // With the file gone, load finds nothing and the list is empty.
            assertEquals(0, ServerList().apply { load() }.size())
            Files.write(file, saved)
            val list = ServerList().apply { load() }
            // Other tests may leave servers in the file, so only names starting with Kept are
            // compared, in file order.
            assertEquals(listOf("Kept A", "Kept B"), (0 until list.size()).map { list[it].name }.filter { it.startsWith("Kept") })
            assertEquals("Kept", ServerFolders.folderOf(list["b.kept.example.org"]!!.ip))
        } finally {
            // Cleanup removes by address and skips any entry that get no longer finds.
            ServerList().apply { load(); listOf("a.kept.example.org", "b.kept.example.org").forEach { ip -> get(ip)?.let(::remove) }; save() }
            ServerFolders.forget("b.kept.example.org")
        }
    }

    @Test
    fun `the sort button joins the edit row, shares it evenly and cycles the sort`() {
        ServerFolders.setSort(ServerFolders.Sort.CUSTOM)
        // An anonymous subclass of the mixin class gives a screen whose hooks can be called
        // directly.
        val screen = object : MixinJoinMultiplayerScreen(Component.literal("Play Multiplayer")) {}
        screen.init(KnotClient.start(), 427, 240)
        // The vanilla edit row is rebuilt by hand: three 74 px buttons at x 100, 180 and 260 on y
        // 210, added through the screen's addRenderableWidget.
        val row = listOf("Edit", "Delete", "Back").mapIndexed { index, label ->
            Button(0, 100 + index * 80, 210, 74, 20, label).also { screen.handler("addRenderableWidget", it) }
        }
        screen.field("editButton", row[0])
        screen.handler("polyplus\$initializeFeaturedServers", null)

        val sort = screen.fieldValue("polyplus\$sortButton") as Button
        assertEquals("\u21c5 Custom", sort.getMessage().string)
        // Edit, Delete, sort, Back: four 74 px slots 4 px apart, centred on the 427 px screen.
        val placed = listOf(row[0], row[1], sort, row[2])
        // Worked layout: four 74 px widths plus three 4 px gaps make 308, (427 - 308) / 2 = 59.5
        // gives 59, and each further slot adds 78 for 137, 215 and 293.
        assertEquals(listOf(59, 137, 215, 293), placed.map { it.getX() })
        placed.forEach { assertEquals(74, it.getWidth()); assertEquals(210, it.getY()) }

        // Pressing changes the shared sort, which is why the other tests set CUSTOM before they
        // look at row order.
        sort.onPress()
        assertEquals(ServerFolders.Sort.A_Z, ServerFolders.sort())
        assertEquals("\u21c5 A-Z", sort.getMessage().string)
    }

    @Test
    fun `Edit on the server list opens the editor with the server's folder, and Done files it under the new address`() = overTheGamesTitle {
        ServerFolders.setSort(ServerFolders.Sort.CUSTOM)
        ServerFolders.setFolder("old.example.org", "Survival")
        // The folder is set under the old address before the server is saved there.
        ServerList().apply { load(); add(ServerData("MP3 Edited", "old.example.org", ServerData.Type.OTHER)); save() }
        val minecraft = client()
        minecraft.setScreen(JoinMultiplayerScreen(null))
        val servers = minecraft.screen as JoinMultiplayerScreen
        fun rows() = servers.`polyplus$serverSelectionList`()!!.children().map {
            (it as? FeaturedServerRowRegistry.FolderHeader)?.let { "folder ${it.folder()}" } ?: (it as? ServerSelectionList.OnlineServerEntry)?.getServerData()?.ip
        }
        // The row is found by address in the same children list that setSelected takes its entry
        // from.
        servers.`polyplus$serverSelectionList`()!!.apply { setSelected(children()[rows().indexOf("old.example.org")]) }
        servers.children().filterIsInstance<Button>().first { it.getMessage().string == "Edit" }.onPress()

        // The game's editor with MixinManageServerScreen merged: the folder field holds the server's folder, Done a row lower.
        val editor = minecraft.screen as ManageServerScreen
        // Index 2 is the folder box, the same box that type(2, ...) fills below.
        assertEquals("Survival", editor.children().filterIsInstance<EditBox>()[2].getValue())
        // height / 4 + 138 is where Done is expected once the folder row is added.
        assertEquals(editor.height / 4 + 138, editor.children().filterIsInstance<Button>().first { it.getMessage().string == "Done" }.getY())
        // The editor's content is driven through the drawn helper, typing into the address box (1)
        // and the folder box (2) before pressing Done.
        drawn({ editor.HostContent() }) {
            type(1, "new.example.org")
            type(2, "Skyblock")
            click("Done")
        }

        // Done returns to the very list screen that opened the editor, not a new one.
        assertSame(servers, minecraft.screen)
        // The edited server now sits directly under its new folder's header, found by its new
        // address.
        assertEquals("new.example.org", rows()[rows().indexOf("folder Skyblock") + 1])
        // Moving the server drops the folder kept under the old address.
        assertEquals(null, ServerFolders.folderOf("old.example.org"))
        ServerList().apply { load(); remove(get("new.example.org")!!); save() }
        ServerFolders.forget("new.example.org")
    }

    @Test
    fun `folders follow the server under any spelling and keep one name up to case`() {
        // Normalizing trims spaces, lowercases, drops a trailing dot and drops the default port
        // 25565.
        assertEquals("play.example.org", normalizeServerAddress(" Play.Example.org.:25565 "))
        // Any other port stays part of the key.
        assertEquals("play.example.org:25566", normalizeServerAddress("play.example.org:25566"))

        ServerFolders.setFolder("PvP.example.org", "PvP")
        // A folder name that differs only in case reuses the first spelling, so both servers end
        // up in "PvP".
        ServerFolders.setFolder("duels.example.org", "pvp")
        // Lookups are normalized as well: the lowercase host with port 25565 finds the folder set
        // under mixed case.
        assertEquals("PvP", ServerFolders.folderOf("pvp.example.org:25565"))
        assertEquals("PvP", ServerFolders.folderOf("duels.example.org"))
        // forget accepts any spelling of the address too.
        ServerFolders.forget("pvp.example.org")
        ServerFolders.forget("duels.example.org")
        assertEquals(null, ServerFolders.folderOf("duels.example.org"))
    }

    @Test
    fun `layout puts loose servers first and sorts folders and names by the chosen order`() {
        // Servers a and e have no folder, b and d share Mini, and c is in Arena.
        val servers = listOf("b" to "Mini", "a" to null, "c" to "Arena", "d" to "Mini", "e" to null)
        val folders = servers.toMap()
        val layout = { sort: ServerFolders.Sort ->
            ServerFolders.layoutBy(servers.map { it.first }, { folders[it] }, { it }, sort, listOf("Mini", "Arena"))
                .map { it.folder to it.items }
        }
        // Custom keeps input order inside each group and the given folder order, Mini before
        // Arena, with the loose servers first.
        assertEquals(listOf(null to listOf("a", "e"), "Mini" to listOf("b", "d"), "Arena" to listOf("c")), layout(ServerFolders.Sort.CUSTOM))
        // Z-A reverses the names within each group (e before a, d before b), but the folders still
        // follow the given order.
        assertEquals(listOf(null to listOf("e", "a"), "Mini" to listOf("d", "b"), "Arena" to listOf("c")), layout(ServerFolders.Sort.Z_A))
    }
}
