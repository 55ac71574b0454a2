// Stand-in for EvergreenHUD's media HUD (another mod, not served): the now-playing box whose click plays
// or pauses the session. Started by its client entrypoint (the installed mod's fabric.mod.json), it takes
// the left presses that OneConfig's mouse event reports over its box, the screen's top-left 150 × 40
// (the stand-in host draws no HUD to place it by). The listed MixinEvergreenMediaHud's head hook runs in
// click; a click that goes through toggles the session and is logged.
package org.melmevik.evergreenhud.client.hud.media

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.Minecraft
import org.apache.logging.log4j.LogManager
import org.lwjgl.glfw.GLFW
import org.melmevik.evergreenhud.client.utils.media.MediaCommand
import org.melmevik.evergreenhud.client.utils.media.MediaService
import org.melmevik.oneconfig.api.event.v1.eventHandler
import org.melmevik.oneconfig.api.event.v1.events.MouseInputEvent
import org.melmevik.polyplus.mixin.compat.evergreenhud.MixinEvergreenMediaHud
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

object MediaHud : ClientModInitializer {
    private val LOGGER = LogManager.getLogger("EvergreenHUD")
    private const val WIDTH = 150.0
    private const val HEIGHT = 40.0

    /** How many clicks went through to the session. */
    var clicks = 0
        private set

    override fun onInitializeClient() {
        eventHandler { event: MouseInputEvent ->
            val mouse = Minecraft.getInstance().mouseHandler
            if (event.button == GLFW.GLFW_MOUSE_BUTTON_LEFT && event.action == GLFW.GLFW_PRESS && mouse.xpos() < WIDTH && mouse.ypos() < HEIGHT) click()
        }.register()
    }

    fun click() {
        val head = CallbackInfo("click", true)
        MixinHandlers.call(MixinEvergreenMediaHud(), "polyplus\$ignoreClicksBehindMenu", head)
        if (head.isCancelled) return
        clicks++
        MediaService.send(MediaCommand.Toggle)
        LOGGER.info("Media HUD clicked: play/pause")
    }
}
