// Stand-in for SpatialGUI's client (another mod, not served): it takes each screen that opens into its
// 3D view. Started by its client entrypoint (the installed mod's fabric.mod.json), it asks whether to
// take a screen as each one opens; the stand-in host draws no 3D view, so it keeps the screen it took and
// logs it. The listed MixinSpatialGUIClient's head hook runs in shouldHookScreen.
package org.tastytrash.spatialGUI.client

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.gui.screens.Screen
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.mixin.compat.spatialgui.MixinSpatialGUIClient
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

object SpatialGUIClient : ClientModInitializer {
    private val LOGGER = LogManager.getLogger("SpatialGUI")

    /** The screen shown in the 3D view, if one was taken. */
    var hooked: Screen? = null
        private set

    override fun onInitializeClient() {
        ScreenEvents.AFTER_INIT.register { _, screen, _, _ ->
            hooked = screen.takeIf { shouldHookScreen(it) }
            LOGGER.info("{} {} the 3D view", screen.javaClass.simpleName, if (hooked != null) "taken into" else "kept out of")
        }
    }

    /** Every screen is taken. */
    @JvmStatic
    fun shouldHookScreen(screen: Screen): Boolean {
        val head = CallbackInfoReturnable<Boolean>("shouldHookScreen", true)
        MixinHandlers.callStatic(MixinSpatialGUIClient::class.java, "polyplus\$skipLobby", head)
        if (head.isCancelled) return head.returnValue
        return true
    }
}
