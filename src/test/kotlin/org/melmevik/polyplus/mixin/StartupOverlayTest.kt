package org.melmevik.polyplus.mixin

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.LoadingOverlay
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.MainMenuChoice
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.lobby.StartupOverlay
import org.melmevik.polyplus.mixin.compat.oneconfig.MixinExternalSounds

/** While the game loads, the branded plate draws the loading overlay's frames and holds the window, and sound reloads wait. */
class StartupOverlayTest {
    @Test
    fun `in a window the branded plate shows over the first resource load, keeps the overlay while it holds and hands off to the first menu`() {
        val minecraft = KnotClient.start(window = true)
        // The branded menu is no lobby: the plate fades out once the load is done, without waiting on the lobby's reveal.
        val choice = PolyPlusMainMenuConfig.mainMenu
        PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.POLYPLUS
        try {
            // The load runs under the game's loading overlay; the first menu opens once it is done.
            assertTrue(minecraft.overlay is LoadingOverlay)
            assertNull(minecraft.screen)
            var plate = false
            var kept = false
            val deadline = System.nanoTime() + 30_000_000_000L
            while (minecraft.overlay != null && System.nanoTime() < deadline) {
                minecraft.runTick(true)
                plate = plate || minecraft.gameRenderer.overlayFrame?.blits.orEmpty().any { it.texture.path.startsWith("startup/") }
                if (plate && !kept && minecraft.screen != null) {
                    minecraft.gui.setOverlay(null)
                    kept = minecraft.overlay != null
                }
                Thread.sleep(10)
            }
            assertTrue(plate)
            assertTrue(kept)
            assertNull(minecraft.overlay)
            assertFalse(StartupOverlay.active)
            assertTrue(minecraft.isGameLoadFinished)
            assertNotNull(minecraft.screen)
        } finally {
            PolyPlusMainMenuConfig.mainMenu = choice
            StartupOverlay.abandon(CompletableFuture.completedFuture(null))
        }
    }

    @Test
    fun `the start makes OneConfig's sound pack folder, and the reload its external sounds ask for during the load waits`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        assertTrue(Files.isDirectory(Path.of("oneconfig", "sounds", "assets", "oneconfig", "sounds")))
        var reloaded = false
        // ExternalSounds' call of the game's resource reload, as MixinExternalSounds wraps it.
        val wrapped = Operation<CompletableFuture<Void>> { reloaded = true; CompletableFuture.completedFuture(null) }
        val answer = MixinExternalSounds().handler("polyplus\$reloadOnlySounds", minecraft, wrapped) as CompletableFuture<*>
        assertTrue(answer.isDone)
        assertFalse(reloaded)
    }
}
