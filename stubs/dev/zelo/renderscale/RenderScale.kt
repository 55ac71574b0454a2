// Stand-in for the RenderScale mod (another mod, not served; no renderer): the world is drawn into a target
// the window's size times its scale factor (its setting, native until changed), sized again on
// resizeRenderTarget; setShouldScale says whether the world draws into that target, and updateDynamicScale
// follows the frame rate when dynamic scaling is on (off here: the setting stands). MixinRenderScaleLobby is
// merged in, as Mixin merges it into the mod's class: its fields are this one's, and its hooks run where the
// merged methods run them. The mod has one, which each frame's level pass drives while it is installed.
package dev.zelo.renderscale

import com.mojang.blaze3d.pipeline.RenderTarget
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.Minecraft
import org.melmevik.polyplus.mixin.compat.renderscale.MixinRenderScaleLobby
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

class RenderScale : MixinRenderScaleLobby() {
    /** The scale setting. */
    var scale = 1.0

    /** Whether the world draws into the scaled target. */
    var scaling = false
        private set

    /** The scaled target (none until sized). */
    var renderTarget: RenderTarget? = null
        private set

    fun getRenderScaleFactor(): Double {
        val head = CallbackInfoReturnable<Double>("getRenderScaleFactor", true)
        MixinHandlers.call(this, "polyplus\$nativeLobby", head)
        return if (head.isCancelled) head.returnValue else scale
    }

    fun setShouldScale(shouldScale: Boolean) {
        val head = CallbackInfo("setShouldScale", true)
        MixinHandlers.call(this, "polyplus\$keepLobbyTarget", shouldScale, head)
        if (!head.isCancelled) scaling = shouldScale
    }

    fun updateDynamicScale() {
        MixinHandlers.call(this, "polyplus\$resizeForLobby", CallbackInfo("updateDynamicScale", false))
    }

    override fun resizeRenderTarget() {
        val window = Minecraft.getInstance().window
        val factor = getRenderScaleFactor()
        renderTarget = RenderTarget((window.width * factor).toInt(), (window.height * factor).toInt())
    }

    companion object {
        @JvmField
        val INSTANCE = RenderScale()
    }
}
