// Stand-in for the Dynamic FPS mod (another mod, not served): before each frame it checks whether the
// game should render it, and it re-evaluates its state when asked. The stand-in game renders no
// frames, so once started by its client entrypoint (the installed mod's fabric.mod.json) it checks
// once a client tick; it throttles nothing: a frame renders unless the window is minimized while
// Dynamic FPS is enabled. Each re-evaluation is logged. The listed MixinDynamicFPSMod's head hooks run
// in checkForRender and isDisabled.
package dynamic_fps.impl

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.Minecraft
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.mixin.compat.dynamicfps.MixinDynamicFPSMod
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

object DynamicFPSMod : ClientModInitializer {
    private val LOGGER = LogManager.getLogger("Dynamic FPS")

    /** How many times its state was re-evaluated. */
    var statusChanges = 0

    override fun onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register { checkForRender() }
    }

    @JvmStatic
    fun checkForRender(): Boolean {
        MixinHandlers.callStatic(MixinDynamicFPSMod::class.java, "polyplus\$trackAnimations", CallbackInfoReturnable<Boolean>("checkForRender", false))
        return isDisabled() || !Minecraft.getInstance().window.isMinimized()
    }

    /** Whether Dynamic FPS counts as turned off (the player never turns it off here). */
    @JvmStatic
    fun isDisabled(): Boolean {
        val head = CallbackInfoReturnable<Boolean>("isDisabled", true)
        MixinHandlers.callStatic(MixinDynamicFPSMod::class.java, "polyplus\$holdDuringAnimations", head)
        return head.isCancelled && head.returnValue
    }

    @JvmStatic
    fun onStatusChanged(userInitiated: Boolean) {
        statusChanges++
        LOGGER.info("State re-evaluated: {}", if (isDisabled()) "disabled" else "enabled")
    }
}
