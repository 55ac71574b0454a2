/*
 * Serves a one-item RSS feed through the LocalServices routes and refreshes NewsFeed until it
 * holds that post. It then draws the lobby opened on its News page and checks that the post is no
 * longer unread. The client is started through KnotClient only when PolyPlusClient is not already
 * initialized, so the test can run alone or after other tests. The newest post's published time
 * must also end up in PolyPlusMainMenuConfig.lastSeenNewsMillis.
 */
package org.melmevik.polyplus.client.gui.news

import androidx.compose.ui.ImageComposeScene
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.metadata.ModMetadata
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.LocalServices
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyPage

/** The lobby's News page shows the feed and marks its newest post read. */
class NewsPageTest {
    @Test
    fun `opening the lobby's News page marks the newest post read`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        LocalServices.routes["GET /news/rss.xml"] = {
            """<rss><channel><item><title>Launch</title><link>https://blog.example/launch</link>
            <pubDate>Wed, 01 Jan 2031 10:00:00 GMT</pubDate></item></channel></rss>"""
        }
        // The terms and privacy versions are marked accepted before the forced refresh runs.
        PolyPlusConfig.acceptedTermsVersion = "1"
        PolyPlusConfig.acceptedPrivacyVersion = "1"
        NewsFeed.refresh(force = true)
        // Polls for at most 10 seconds, ticking the client every 20 ms, until the served post is
        // the newest; the assertion that follows checks it counted as unread before the page
        // opened.
        val deadline = System.currentTimeMillis() + 10_000
        while (NewsFeed.posts.firstOrNull()?.title != "Launch" && System.currentTimeMillis() < deadline) {
            minecraft.tick()
            Thread.sleep(20)
        }
        assertTrue(NewsFeed.unread)

        // The lobby reads the installed mods once (Mods): the replay mods ReplaysPageTest and
        // ReplayProvidersTest install are there before it first opens.
        val loader = FabricLoader.getInstance()
        loader.addMod(ModContainer(ModMetadata("replaymod", "Replay Mod", "2.6.20")))
        loader.addMod(ModContainer(ModMetadata("flashback", "Flashback", "0.35.0")))
        // The window shows the lobby screen's content, here on its News page.
        val scene = ImageComposeScene(1600, 900) { PolyPlusLobbyScreen(LobbyPage.News).HostContent() }
        try {
            // Two frames are drawn before the scene is closed, and the read mark is checked only
            // after that.
            scene.render()
            scene.render()
        } finally {
            scene.close()
        }
        assertFalse(NewsFeed.unread)
        assertEquals(NewsFeed.posts.first().published, PolyPlusMainMenuConfig.lastSeenNewsMillis)
    }
}
