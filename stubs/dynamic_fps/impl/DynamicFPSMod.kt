// Stand-in for the Dynamic FPS mod (another mod, not served): before each frame it checks whether the
// game should render it, and it re-evaluates its state when asked. The stand-in game renders no
// frames, so once started by its client entrypoint (the installed mod's fabric.mod.json) it checks
// once a client tick; it throttles nothing: a frame renders unless the window is minimized while
// Dynamic FPS is enabled.
package dynamic_fps.impl

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.minecraft.client.Minecraft

object DynamicFPSMod : ClientModInitializer {
    /** How many times its state was re-evaluated. */
    var statusChanges = 0

    override fun onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register { checkForRender() }
    }

    @JvmStatic
    fun checkForRender(): Boolean = isDisabled() || !Minecraft.getInstance().window.isMinimized()

    /** Whether the player has turned Dynamic FPS off (never, here). */
    @JvmStatic
    fun isDisabled(): Boolean = false

    @JvmStatic
    fun onStatusChanged(userInitiated: Boolean) {
        statusChanges++
    }
}
