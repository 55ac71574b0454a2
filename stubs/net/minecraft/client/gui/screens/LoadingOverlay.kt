// Stand-in for Minecraft's loading overlay (host class, not rebuilt): drawn over the window while a
// resource reload runs; its tick hands the finished reload's result to onFinish and starts the
// fade-out, after which it clears itself from the gui. MixinLoadingOverlay is merged in, as Mixin
// merges it into the game's class: the fields it shadows are the overlay's, its constructor hook runs
// at the constructor's end, and its frame hooks around and at the head of extractRenderState.
package net.minecraft.client.gui.screens

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import java.util.Optional
import java.util.function.Consumer
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.server.packs.resources.ReloadInstance
import org.melmevik.polyplus.mixin.client.lobby.MixinLoadingOverlay
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

class LoadingOverlay(
    private val minecraft: Minecraft,
    private val reload: ReloadInstance,
    private val onFinish: Consumer<Optional<Throwable>>,
    fadeIn: Boolean,
) : MixinLoadingOverlay(), Overlay {
    /** When the fade-out began, -1 before: the mixin's field, which its frame hooks set too. */
    private var fadeOutStart: Long
        get() = FADE_OUT_START.getLong(this)
        set(value) = FADE_OUT_START.setLong(this, value)

    init {
        // The constructor's arguments go to the fields the mixin shadows (the overlay's own in the game).
        for ((name, value) in listOf("minecraft" to minecraft, "reload" to reload, "onFinish" to onFinish, "fadeIn" to fadeIn)) {
            shadowed(name).set(this, value)
        }
        fadeOutStart = -1L
        MixinHandlers.call(this, "polyplus\$claimInitialLoad", CallbackInfo("<init>", false))
    }

    /** Once the reload is done: its result goes to onFinish, the fade-out starts and the screen is laid out again. */
    override fun tick() {
        if (fadeOutStart != -1L || !reload.isDone()) return
        try {
            reload.checkExceptions()
            onFinish.accept(Optional.empty())
        } catch (failure: Throwable) {
            onFinish.accept(Optional.of(failure))
        }
        fadeOutStart = System.currentTimeMillis()
        minecraft.screen?.init(minecraft.window.guiScaledWidth, minecraft.window.guiScaledHeight)
    }

    /** The frame: the mixin's wrap around it, its head hook first, as Mixin merges them. */
    override fun extractRenderState(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTicks: Float) {
        MixinHandlers.call(this, "polyplus\$drawReload", graphics, mouseX, mouseY, partialTicks, Operation<Void> { args ->
            val head = CallbackInfo("extractRenderState", true)
            MixinHandlers.call(this, "polyplus\$drawStartup", args[0], args[1], args[2], args[3], head)
            if (!head.isCancelled) extractPlate(args[0] as GuiGraphicsExtractor)
            null
        })
    }

    /** The game's own frame: the plate over the window, cleared once the fade-out has run. */
    private fun extractPlate(graphics: GuiGraphicsExtractor) {
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), BACKGROUND)
        if (fadeOutStart > -1L && System.currentTimeMillis() - fadeOutStart >= FADE_OUT_MILLIS) minecraft.gui.setOverlay(null)
    }

    private companion object {
        const val BACKGROUND = 0xFFEF323D.toInt()
        const val FADE_OUT_MILLIS = 1000L
        val FADE_OUT_START = shadowed("fadeOutStart")

        fun shadowed(name: String) = MixinLoadingOverlay::class.java.getDeclaredField(name).apply { isAccessible = true }
    }
}
