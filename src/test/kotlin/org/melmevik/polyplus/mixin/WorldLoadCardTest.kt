/*
 * Follows one saved-world load through two mixins that share TerrainCard's state.
 * MixinMinecraftWorldLoad notes the world name and swaps the preparing screen for a status card. A
 * MixinLevelLoadingScreen instance then claims the card on construction, draws it in place of the
 * game's frame and releases it on close. The handlers run in the game's order, and the finally
 * block forgets and releases the card and closes the storage access even when an assertion fails.
 */
package org.melmevik.polyplus.mixin

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import java.util.Optional
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.LevelLoadingScreen
import net.minecraft.client.multiplayer.LevelLoadTracker
import net.minecraft.server.WorldStem
import net.minecraft.server.packs.repository.PackRepository
import net.minecraft.util.Util
import net.minecraft.world.level.storage.WorldData
import net.minecraft.world.level.storage.WorldDataAndGenSettings
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.gui.screens.connection.StatusMessageScreen
import org.melmevik.polyplus.client.gui.screens.connection.TerrainCard
import org.melmevik.polyplus.mixin.client.MixinLevelLoadingScreen
import org.melmevik.polyplus.mixin.client.MixinMinecraftWorldLoad
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/** Loading a saved world shows the preparing screen, then the terrain card in place of the level loading screen. */
class WorldLoadCardTest {
    @Test
    fun `a world load names the world on the preparing screen and the loading screen draws its card`() {
        // Reuses the running client when PolyPlusClient is already initialized, and otherwise
        // boots one.
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        val worldLoad = MixinMinecraftWorldLoad()
        // A world stem whose level data names the world Island.
        val stem = WorldStem(WorldDataAndGenSettings(WorldData("Island")))
        // Opened here and closed in finally.
        val access = minecraft.levelSource.createAccess("island")
        try {
            // Minecraft.doWorldLoad, as the mixin merged into it runs: the name first, then its disconnect.
            worldLoad.handler("polyplus\$noteWorldLoad", access, PackRepository(), stem, Optional.empty<Any>(), false, CallbackInfo("doWorldLoad", false))
            // Set only if the handler falls through to the wrapped call.
            var vanilla = false
            worldLoad.handler("polyplus\$preparingCard", minecraft, Operation<Void> { vanilla = true; null })
            // With a world load pending, the handler opens its own screen instead of calling the
            // wrapped one.
            assertFalse(vanilla)
            val preparing = minecraft.screen
            // The game's preparing screen, routed as the game's setScreen does: the status card over it.
            assertTrue(preparing is StatusMessageScreen && preparing.vanilla.title === TerrainCard.PREPARING, "opened: $preparing")

            // An anonymous subclass lets the mixin class be created with an empty title.
            val loading = object : MixinLevelLoadingScreen(net.minecraft.network.chat.Component.empty()) {}
            // These fields are filled by hand, as the game's constructor would fill them before
            // its injected claim handler runs.
            loading.field("reason", LevelLoadingScreen.Reason.OTHER)
            loading.field("loadTracker", LevelLoadTracker())
            loading.field("lastNarration", Util.getMillis())
            loading.handler("polyplus\$claimCard", LevelLoadTracker(), LevelLoadingScreen.Reason.OTHER, CallbackInfo("<init>", false))
            // Cancellable, so drawCard can stop the game's own frame.
            val frame = CallbackInfo("extractRenderState", true)
            // A 320 by 240 canvas; the remaining numeric arguments are zero.
            loading.handler("polyplus\$drawCard", GuiGraphicsExtractor(320, 240), 0, 0, 0f, frame)
            // Cancelled means the card was drawn in place of the game's loading frame.
            assertTrue(frame.isCancelled)
            // Closing the screen gives the card back.
            loading.handler("polyplus\$releaseCard", CallbackInfo("onClose", false))

            // With no world pending, leaving keeps vanilla's progress screen.
            worldLoad.handler("polyplus\$preparingCard", minecraft, Operation<Void> { vanilla = true; null })
            // Once the load above has run its course, nothing is pending and the wrapped call
            // runs.
            assertTrue(vanilla)
        } finally {
            // Clears the noted world and the claim so other cases start with no card held.
            TerrainCard.forget()
            TerrainCard.release()
            access.close()
            minecraft.setScreen(null)
        }
    }
}
