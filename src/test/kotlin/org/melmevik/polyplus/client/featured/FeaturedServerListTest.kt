package org.melmevik.polyplus.client.featured

import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.ServerList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.waitFor
import standin.LocalBackend

/**
 * The vanilla server list files the saved servers under their folders' headers and lists the featured servers not
 * saved after the LAN rows, tinted with a dismiss box; a click on the box dismisses one, on its icon saves and joins it;
 * a saved server moves past the saved row shown next to it.
 */
class FeaturedServerListTest {
    @Test
    fun `the vanilla server list shows, dismisses and saves the featured servers the player hasn't saved`() = listing(
        """[{"id":"hub","name":"MP3 Hub","address":"hub.mp3.example"},
            {"id":"arena","name":"MP3 Arena","address":"arena.mp3.example"},
            {"id":"smp","name":"SMP again","address":"SMP.mp3.example:25565"}]""",
        "Survival", "MP3 SMP" to "smp.mp3.example", "MP3 Loose" to "loose.mp3.example",
    ) {
        ServerFolders.setSort(ServerFolders.Sort.CUSTOM)
        // The game's list with MixinServerSelectionList merged, laid out after each refresh.
        val screen = JoinMultiplayerScreen(null).apply { init(client(), 427, 400) }
        val list = screen.`polyplus$serverSelectionList`()!!
        fun rows() = list.children().mapNotNull { row ->
            when (row) {
                is FeaturedServerRowRegistry.FolderHeader -> "folder ${row.folder()}"
                is ServerSelectionList.OnlineServerEntry -> row.getServerData().takeIf { "mp3" in it.ip }
                    ?.let { if (FeaturedServerRowRegistry.get(row)?.promoted() == true) "featured ${it.name}" else it.name }
                else -> row.javaClass.simpleName
            }
        }
        fun row(name: String) = list.children().filterIsInstance<ServerSelectionList.OnlineServerEntry>().first { it.getServerData().name == name }
        // A click at (x, y) in the row [name] after a frame has laid the rows out.
        fun click(name: String, x: Int, y: Int) {
            screen.extractRenderState(GuiGraphicsExtractor(427, 400), 0, 0, 0f)
            screen.mouseClicked(MouseButtonEvent(row(name).getX() + x.toDouble(), row(name).getY() + y.toDouble(), 0), false)
        }
        assertEquals(listOf("MP3 Loose", "folder Survival", "MP3 SMP", "LANHeader", "featured MP3 Hub", "featured MP3 Arena"), rows())

        // A frame draws each featured row's tint behind it and its dismiss box (MixinOnlineServerEntryRow's hooks).
        val frame = GuiGraphicsExtractor(427, 400)
        screen.extractRenderState(frame, 0, 0, 0f)
        val hub = FeaturedServerRowRegistry.get(row("MP3 Hub"))!!
        assertTrue(frame.fills.any { it.color == 0x3055AAFF && it.y0 == row("MP3 Hub").getY() - 2f })
        assertTrue(frame.fills.any { it.x0 == hub.dismissX.toFloat() && it.y0 == hub.dismissY.toFloat() })
        click("MP3 Hub", hub.dismissX + 1 - row("MP3 Hub").getX(), 1)
        assertEquals(listOf("MP3 Loose", "folder Survival", "MP3 SMP", "LANHeader", "featured MP3 Arena"), rows())

        // The icon's right half saves a promoted server at the top of the saved ones, then joins it.
        click("MP3 Arena", 20, 5)
        assertEquals("arena.mp3.example", client().currentServer?.ip)
        assertEquals(listOf("MP3 Arena", "MP3 Loose", "folder Survival", "MP3 SMP", "LANHeader"), rows())
        assertEquals("MP3 Arena", (list.getSelected() as ServerSelectionList.OnlineServerEntry).getServerData().name)

        // The icon's lower left quarter moves it past the saved row shown below it; a folder's header stops it.
        click("MP3 Arena", 5, 20)
        click("MP3 Arena", 5, 20)
        assertEquals(listOf("MP3 Loose", "MP3 Arena", "folder Survival", "MP3 SMP", "LANHeader"), rows())
        val saved = ServerList().apply { load() }
        assertEquals(listOf("MP3 Loose", "MP3 SMP", "MP3 Arena"), (0 until saved.size()).map { saved.get(it).name }.filter { "MP3" in it })
    }

    @Test
    fun `the folder and sponsored header rows show their labels`() = listing(
        """[{"id":"ad","name":"MP3 Ad","address":"ad.mp3.example","featured":{"campaignId":"mp3-ad","title":"MP3 Ad"}}]""",
        "Creative", "MP3 Creative" to "creative.mp3.example",
    ) {
        val screen = JoinMultiplayerScreen(null).apply { init(client(), 427, 400) }
        val frame = GuiGraphicsExtractor(427, 400)
        screen.extractRenderState(frame, 0, 0, 0f)
        val headers = screen.`polyplus$serverSelectionList`()!!.children().filterIsInstance<FeaturedServerRowRegistry.Header>()
        // Each header says what it heads, on its own row.
        assertEquals(listOf("Creative", "Sponsored"), headers.map { row -> frame.texts.single { it.y.toInt() in row.getY() until row.getY() + row.getHeight() }.text })
    }

    @Test
    fun `the featured servers aren't asked for until online services are allowed`() {
        val api = PolyPlusConfig.apiUrl
        val terms = PolyPlusConfig.acceptedTermsVersion
        LocalBackend(null).use { backend ->
            backend.featuredServers = """[{"id":"asked","name":"MP3 Asked","address":"asked.mp3.example"}]"""
            PolyPlusConfig.apiUrl = backend.url
            PolyPlusConfig.acceptedTermsVersion = ""
            try {
                // "Not now" on the consent card: a full refresh and the multiplayer list ask nothing.
                FeaturedServers.refresh(true)
                JoinMultiplayerScreen(null).init(client(), 427, 400)
                Thread.sleep(1000)
                assertTrue(FeaturedServers.servers.none { it.id == "asked" })
                // Allowed, the list's next opening loads them.
                consented {
                    JoinMultiplayerScreen(null).init(client(), 427, 400)
                    waitFor { FeaturedServers.servers.any { it.id == "asked" } }
                    backend.featuredServers = "[]"
                    FeaturedServers.refresh(true)
                    waitFor { FeaturedServers.servers.isEmpty() }
                }
            } finally {
                PolyPlusConfig.apiUrl = api
                PolyPlusConfig.acceptedTermsVersion = terms
            }
        }
    }

    /** Runs [block] with online services allowed, as for a player who accepted both documents. */
    private fun consented(block: () -> Unit) {
        val terms = PolyPlusConfig.acceptedTermsVersion to PolyPlusConfig.acceptedPrivacyVersion
        PolyPlusConfig.acceptedTermsVersion = "1"
        PolyPlusConfig.acceptedPrivacyVersion = "1"
        try {
            block()
        } finally {
            PolyPlusConfig.acceptedTermsVersion = terms.first
            PolyPlusConfig.acceptedPrivacyVersion = terms.second
        }
    }

    /**
     * Runs [block] with online services allowed, the backend's featured servers [featured] loaded and the servers [saved]
     * (name to address) on the player's list, the first one filed under [folder]; then takes all of it away again.
     */
    private fun listing(featured: String, folder: String, vararg saved: Pair<String, String>, block: () -> Unit) = consented {
        val api = PolyPlusConfig.apiUrl
        LocalBackend(null).use { backend ->
            backend.featuredServers = featured
            PolyPlusConfig.apiUrl = backend.url
            ServerFolders.setFolder(saved[0].second, folder)
            ServerList().apply { load(); saved.forEach { (name, ip) -> add(ServerData(name, ip, ServerData.Type.OTHER)) }; save() }
            try {
                FeaturedServers.refresh(true)
                waitFor { FeaturedServers.servers.isNotEmpty() }
                block()
            } finally {
                backend.featuredServers = "[]"
                FeaturedServers.refresh(true)
                waitFor { FeaturedServers.servers.isEmpty() }
                PolyPlusConfig.apiUrl = api
                ServerFolders.forget(saved[0].second)
                // The saved ones, with any featured one the case saved.
                ServerList().apply { load(); (0 until size()).map { get(it) }.filter { "mp3.example" in it.ip }.forEach(::remove); save() }
            }
        }
    }
}
