package org.melmevik.polyplus.client.social

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.network.http.SocialApi
import org.melmevik.polyplus.client.network.http.responses.PlayerStatus

class GalaSocialTest {
    private lateinit var gameDir: Path
    private lateinit var dir: Path

    @BeforeEach
    fun start() {
        runCatching { Minecraft.getInstance() }.getOrElse { KnotClient.start() }
        gameDir = FabricLoader.getInstance().gameDir
        dir = Files.createTempDirectory("gala")
        FabricLoader.getInstance().setGameDir(dir)
    }

    @AfterEach
    fun stop() {
        FabricLoader.getInstance().setGameDir(gameDir)
    }

    @Test
    fun `friends come from the launcher's gala_social file, and a message sent without an account is kept in it`() = runBlocking<Unit> {
        Files.writeString(
            dir.resolve("config").also { Files.createDirectories(it) }.resolve("gala_social.json"),
            """{"friends": [{"player": "Kai", "online": "false", "since": "2026-01-02T00:00:00Z"}, {"player": "kai"}, {"player": "Noor"}]}""",
        )
        val friends = SocialApi.friendsPage(null).getOrThrow()
        // One entry a name whatever its case; a missing "online" counts as online; no further page.
        assertEquals(listOf("Kai" to PlayerStatus.Offline, "Noor" to PlayerStatus.Online), friends.items.map { it.player to it.status })
        assertEquals(null, friends.cursor)

        val chat = GalaSocialBridge.openDirectMessage("Noor").getOrThrow()
        GalaSocialBridge.sendMessage(chat.id, "hi Noor").getOrThrow()
        assertEquals("hi Noor", GalaSocialBridge.messages(chat.id).getOrThrow().last().content)
        // The file the friends came from is rewritten with the conversation's last message.
        val saved = Files.readString(dir.resolve("config/gala_social.json"))
        assertTrue("\"content\": \"hi Noor\"" in saved, saved)
        assertTrue("\"player\": \"Noor\"" in saved, saved)
    }
}
