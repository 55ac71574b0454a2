/*
 * Exercises the lobby's Replays page against replay mods registered at run time. Each test starts
 * the client if PolyPlusClient is not yet initialized and registers mod containers with the Fabric
 * loader. It then resets the matching Mods flags with readModsAgain so their next read sees the
 * new mods. The first test points the game directory at a temp folder, writes replay archives
 * there and shows the lobby screen twice to see the list rebuilt. The second clicks Open Flashback
 * and checks that closing the browser returns to the screen that was showing before.
 */
package org.melmevik.polyplus.client.gui.replays

import androidx.compose.ui.ImageComposeScene
import com.moulberry.flashback.screen.select_replay.SelectReplayScreen
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.metadata.ModMetadata
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyPage
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.client.gui.screens.readModsAgain
import org.melmevik.polyplus.client.gui.screens.tickUntil

/** The lobby's Replays page, shown when a replay mod is installed, lists its replays afresh each time it opens. */
class ReplaysPageTest {
    /**
     * Writes a zip holding only metadata.json with the given name, then sets the file's modified
     * time, so the test controls the listing order through timestamps.
     */
    private fun replay(path: Path, name: String, modified: Long) {
        Files.createDirectories(path.parent)
        ZipOutputStream(Files.newOutputStream(path)).use { out ->
            out.putNextEntry(ZipEntry("metadata.json"))
            out.write("""{"name":"$name","total_ticks":20,"protocol_version":773}""".toByteArray())
            out.closeEntry()
        }
        path.toFile().setLastModified(modified)
    }

    /** Shows [screen]'s content until [what] holds, the client ticking meanwhile. */
    private fun show(minecraft: Minecraft, screen: PolyPlusLobbyScreen, what: () -> Boolean) {
        // Each call makes a fresh scene around the same screen, so the page's content is composed
        // anew and lists again.
        val scene = ImageComposeScene(1600, 900) { screen.HostContent() }
        try {
            // The loop renders and ticks at least once even when what() already holds, and stops
            // after ten seconds without failing, leaving the caller's assertion to report it.
            val deadline = System.currentTimeMillis() + 10_000
            do {
                scene.render()
                minecraft.tick()
                Thread.sleep(20)
            } while (!what() && System.currentTimeMillis() < deadline)
        } finally {
            scene.close()
        }
    }

    @Test
    fun `the Replays page lists the replay mods' recordings each time it opens`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        val loader = FabricLoader.getInstance()
        val gameDir = loader.gameDir
        val dir = Files.createTempDirectory("replays")
        try {
            // Replay paths below resolve under this temp directory; the finally block restores the
            // real game directory for later tests.
            loader.setGameDir(dir)
            // Both replay mods, as ReplayProvidersTest has them: Mods reads each once.
            loader.addMod(ModContainer(ModMetadata("replaymod", "Replay Mod", "2.6.20")))
            loader.addMod(ModContainer(ModMetadata("flashback", "Flashback", "0.35.0")))
            // Pairs are Mods property names and loader ids; after the reset, the Replays page must
            // not be hidden, which the next line asserts.
            readModsAgain("replayMod" to "replaymod", "flashback" to "flashback")
            replay(dir.resolve("flashback/replays/raid.zip"), "Raid", 5_000)
            assertFalse(LobbyPage.Replays.hidden)

            // The window shows the lobby screen's content; each time its Replays page shows, it lists afresh.
            val screen = PolyPlusLobbyScreen(LobbyPage.Replays)
            // The first showing must list only Raid; the same screen object is shown again after
            // Arena is written.
            show(minecraft, screen) { ReplayLibrary.entries.map { it.name } == listOf("Raid") }
            assertEquals(listOf("Raid"), ReplayLibrary.entries.map { it.name })
            replay(dir.resolve("flashback/replays/arena.zip"), "Arena", 7_000)
            // Waits for two entries, then checks the order: Arena, modified at 7000, comes before
            // Raid at 5000.
            show(minecraft, screen) { ReplayLibrary.entries.size == 2 }
            assertEquals(listOf("Arena", "Raid"), ReplayLibrary.entries.map { it.name })
        } finally {
            loader.setGameDir(gameDir)
        }
    }

    @Test
    fun `Open Flashback shows Flashback's replay browser, which closes back to the screen it opened over`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        val loader = FabricLoader.getInstance()
        // The mod is added only if it isn't loaded yet, since an earlier test may have added it.
        if (!loader.isModLoaded("flashback")) loader.addMod(ModContainer(ModMetadata("flashback", "Flashback", "0.35.0")))
        readModsAgain("flashback" to "flashback")
        // The screen under the browser is remembered before the click, so the screen after closing
        // can be compared with it by identity; it may be null.
        val under = minecraft.screen
        try {
            drawn({ PolyPlusLobbyScreen(LobbyPage.Replays).HostContent() }) { click("Open Flashback") }
            assertTrue(tickUntil { minecraft.screen is SelectReplayScreen })
            minecraft.screen!!.onClose()
            assertSame(under, minecraft.screen)
        } finally {
            minecraft.setScreen(null)
        }
    }
}
