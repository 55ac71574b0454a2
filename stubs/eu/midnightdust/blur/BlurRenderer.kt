// Stand-in for the Blur mod's renderer (another mod, not served): it blurs the world behind an open
// screen. Started by its client entrypoint (the installed mod's fabric.mod.json), it asks each client
// tick whether to blur, as the game's frame would; the stand-in host draws no world to blur, so it keeps
// whether it blurs and logs each change. The listed MixinBlurRenderer's head hook runs in shouldBlur.
package eu.midnightdust.blur

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.Minecraft
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.mixin.compat.blur.MixinBlurRenderer
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

object BlurRenderer : ClientModInitializer {
    private val LOGGER = LogManager.getLogger("Blur")

    /** Whether the background behind the screen is blurred now. */
    var blurring = false
        private set

    override fun onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register {
            val now = shouldBlur()
            if (now != blurring) LOGGER.info("Background blur {}", if (now) "on" else "off")
            blurring = now
        }
    }

    /** A screen is open (the world behind it is blurred). */
    @JvmStatic
    fun shouldBlur(): Boolean {
        val head = CallbackInfoReturnable<Boolean>("shouldBlur", true)
        MixinHandlers.callStatic(MixinBlurRenderer::class.java, "polyplus\$keepOwnScreensSharp", head)
        if (head.isCancelled) return head.returnValue
        return Minecraft.getInstance().screen != null
    }
}
