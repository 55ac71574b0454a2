package org.melmevik.polyplus.client.featured

import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.ServerList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.mixin.client.MixinServerSelectionList
import org.melmevik.polyplus.mixin.field
import org.melmevik.polyplus.mixin.fieldValue
import org.melmevik.polyplus.waitFor
import standin.LocalBackend

/** MP3: the vanilla server list files the saved servers under their folders' headers and lists the featured servers not saved after the LAN rows. */
class FeaturedServerListTest {
    @Test
    fun `the vanilla server list shows folder headers and the featured servers the player hasn't saved`() {
        val api = PolyPlusConfig.apiUrl
        LocalBackend(null).use { backend ->
            backend.featuredServers = """[{"id":"hub","name":"MP3 Hub","address":"hub.mp3.example"},
                {"id":"smp","name":"SMP again","address":"SMP.mp3.example:25565"}]"""
            PolyPlusConfig.apiUrl = backend.url
            ServerFolders.setFolder("smp.mp3.example", "Survival")
            ServerList().apply {
                load()
                add(ServerData("MP3 SMP", "smp.mp3.example", ServerData.Type.OTHER))
                add(ServerData("MP3 Loose", "loose.mp3.example", ServerData.Type.OTHER))
                save()
            }
            try {
                FeaturedServers.refresh(true)
                waitFor { FeaturedServers.servers.size == 2 }
                val vanilla = JoinMultiplayerScreen(null).apply { init(client(), 427, 240) }.fieldValue("serverSelectionList")!!
                // Mixin merges the list mixin into the game's list; here it lays out that list's rows itself.
                val list = object : MixinServerSelectionList() {
                    // Nothing calls these.
                    override fun `polyplus$saveFeaturedServer`(row: FeaturedServerRowRegistry.Row, position: Int) {}
                    override fun `polyplus$moveSavedRow`(entry: ServerSelectionList.OnlineServerEntry, server: ServerData) {}
                }
                for (name in listOf("screen", "onlineServers", "lanHeader", "networkServers")) list.field(name, vanilla.fieldValue(name))
                list.`polyplus$rebuildFeaturedServers`()

                val rows = list.children().mapNotNull { row ->
                    when (row) {
                        is FeaturedServerRowRegistry.FolderHeader -> "folder ${row.folder()}"
                        is ServerSelectionList.OnlineServerEntry -> row.getServerData().takeIf { "mp3" in it.ip }
                            ?.let { if (FeaturedServerRowRegistry.get(row)?.promoted() == true) "featured ${it.name}" else it.name }
                        else -> row.javaClass.simpleName
                    }
                }
                assertEquals(listOf("MP3 Loose", "folder Survival", "MP3 SMP", "LANHeader", "featured MP3 Hub"), rows)
            } finally {
                backend.featuredServers = "[]"
                FeaturedServers.refresh(true)
                waitFor { FeaturedServers.servers.isEmpty() }
                PolyPlusConfig.apiUrl = api
                ServerFolders.forget("smp.mp3.example")
                ServerList().apply { load(); listOf("smp.mp3.example", "loose.mp3.example").forEach { get(it)?.let(::remove) }; save() }
            }
        }
    }
}
