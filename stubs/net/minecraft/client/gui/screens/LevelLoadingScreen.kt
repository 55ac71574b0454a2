// Stand-in for Minecraft's level loading screen (host class, not rebuilt): the screen shown while a
// world's terrain loads, with the reason it was opened for and the load it follows; it closes into the
// world once the level is ready. MixinLevelLoadingScreen is merged in, as Mixin merges it into the game's
// class: the fields it shadows are the screen's, and its hooks run at the constructor's end, the frame's
// and the background's heads and the close's head.
package net.minecraft.client.gui.screens

import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.multiplayer.LevelLoadTracker
import net.minecraft.network.chat.Component
import org.melmevik.polyplus.mixin.client.MixinLevelLoadingScreen
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

class LevelLoadingScreen(private val loadTracker: LevelLoadTracker, private val reason: Reason) :
    MixinLevelLoadingScreen(Component.translatable("connect.joining")) {
    /** The shown progress, eased towards the tracker's: the mixin's field, which its frame hook reads. */
    private var smoothedProgress: Float
        get() = SMOOTHED_PROGRESS.getFloat(this)
        set(value) = SMOOTHED_PROGRESS.setFloat(this, value)

    init {
        // The constructor's arguments go to the fields the mixin shadows (the screen's own in the game).
        for ((name, value) in listOf("loadTracker" to loadTracker, "reason" to reason, "lastNarration" to -1L)) {
            shadowed(name).set(this, value)
        }
        MixinHandlers.call(this, "polyplus\$claimCard", loadTracker, reason, CallbackInfo("<init>", false))
    }

    /** Once the level is ready, the screen closes into the world. */
    override fun tick() {
        if (loadTracker.isLevelReady) onClose()
    }

    override fun extractRenderState(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
        val head = CallbackInfo("extractRenderState", true)
        MixinHandlers.call(this, "polyplus\$drawCard", graphics, mouseX, mouseY, tickDelta, head)
        if (head.isCancelled) return
        smoothedProgress += (loadTracker.progress - smoothedProgress) * 0.2f
        super.extractRenderState(graphics, mouseX, mouseY, tickDelta)
    }

    /** A plain dark fill behind the progress. */
    override fun extractBackground(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
        val head = CallbackInfo("extractBackground", true)
        MixinHandlers.call(this, "polyplus\$darkJoinBackground", graphics, mouseX, mouseY, tickDelta, head)
        if (head.isCancelled) return
        graphics.fill(0, 0, width, height, BACKGROUND)
    }

    override fun shouldCloseOnEsc(): Boolean = false

    override fun onClose() {
        MixinHandlers.call(this, "polyplus\$releaseCard", CallbackInfo("onClose", false))
        minecraft?.narrator?.saySystemNow(Component.translatable("narrator.loading.done"))
        minecraft?.setScreen(null)
    }

    private companion object {
        const val BACKGROUND = 0xFF101010.toInt()
        val SMOOTHED_PROGRESS = shadowed("smoothedProgress")

        fun shadowed(name: String) = MixinLevelLoadingScreen::class.java.getDeclaredField(name).apply { isAccessible = true }
    }

    enum class Reason { OTHER }
}
