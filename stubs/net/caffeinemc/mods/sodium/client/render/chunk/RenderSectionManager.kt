// Stand-in for Sodium's manager of a level's render sections (another mod, not served; no renderer): how far
// it searches for sections to draw, the render distance it was made with in blocks, cut at the fog's end
// (Sodium leaves out what the fog hides). The listed MixinRenderSectionManager's head hook runs first, as in
// the merged class, and may hand back another distance. Each level extraction asks it while Sodium is installed.
package net.caffeinemc.mods.sodium.client.render.chunk

import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import org.melmevik.polyplus.mixin.compat.sodium.MixinRenderSectionManager
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

class RenderSectionManager(private val renderDistance: Int) {
    private val merged = MixinRenderSectionManager()

    /** Where the current frame's fog ends, in blocks (no fog until a frame sets it). */
    var fogEnd = Float.POSITIVE_INFINITY

    fun getSearchDistance(): Float {
        val head = CallbackInfoReturnable<Float>("getSearchDistance", true)
        MixinHandlers.call(merged, "polyplus\$searchWholeLobby", head)
        return if (head.isCancelled) head.returnValue else minOf(renderDistance * 16f, fogEnd)
    }
}
