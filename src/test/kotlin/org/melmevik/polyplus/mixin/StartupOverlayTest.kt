package org.melmevik.polyplus.mixin

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import java.nio.file.Files
import java.nio.file.Path
import java.util.Optional
import java.util.concurrent.CompletableFuture
import java.util.function.Consumer
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.server.packs.resources.ReloadInstance
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.lobby.StartupOverlay
import org.melmevik.polyplus.mixin.client.lobby.MixinInitialScreens
import org.melmevik.polyplus.mixin.client.lobby.MixinLoadingOverlay
import org.melmevik.polyplus.mixin.compat.oneconfig.MixinExternalSounds
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/** S3: while the game loads, the branded plate draws the loading overlay's frames and holds the window, and sound reloads wait. */
class StartupOverlayTest {
    @Test
    fun `the first load's overlay is drawn by the branded startup, which keeps the overlay from being cleared`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        val loading = CompletableFuture<Void>()
        val reload = object : ReloadInstance {
            override fun done() = loading
            override fun getActualProgress() = 0.4f
        }
        minecraft.isGameLoadFinished = false
        try {
            // LoadingOverlay's constructor, as the mixin merged into it sees its fields.
            val overlay = MixinLoadingOverlay()
            overlay.field("minecraft", minecraft)
            overlay.field("reload", reload)
            overlay.field("fadeIn", false)
            overlay.field("fadeOutStart", -1L)
            overlay.field("onFinish", Consumer<Optional<Throwable>> {})
            overlay.handler("polyplus\$claimInitialLoad", CallbackInfo("<init>", false))

            val frame = GuiGraphicsExtractor(320, 240)
            val vanilla = CallbackInfo("extractRenderState", true)
            overlay.handler("polyplus\$drawStartup", frame, 0, 0, 0f, vanilla)
            assertTrue(vanilla.isCancelled)
            assertTrue(frame.fills.isNotEmpty() || frame.blits.isNotEmpty())

            val clear = CallbackInfo("setOverlay", true)
            MixinInitialScreens().handler("polyplus\$keepStartupOverlay", null, clear)
            assertTrue(clear.isCancelled)
        } finally {
            minecraft.isGameLoadFinished = true
            StartupOverlay.abandon(loading)
        }
        val clear = CallbackInfo("setOverlay", true)
        MixinInitialScreens().handler("polyplus\$keepStartupOverlay", null, clear)
        assertFalse(clear.isCancelled)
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
