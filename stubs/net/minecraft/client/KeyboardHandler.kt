// Stand-in for Minecraft's keyboard handler (host class, not rebuilt): the clipboard, kept in memory
// (the stand-in window's clipboard is not the system's); each key event from the window is posted to
// OneConfig as its input hook on this class does, then a press goes to the open screen, or with none,
// Escape pauses the game, F3 opens or closes the debug screen and another key clicks the key bindings it is bound to. A screen's key presses, releases and typed characters first ask Fabric's
// ScreenKeyboardEvents, as Fabric's hooks on this class do. The listed mixins' head hooks on the key
// and character callbacks (MixinPingWheelKeys, MixinKeyBindCaptureChar) are merged in.
package net.minecraft.client

import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.input.CharacterEvent
import org.melmevik.oneconfig.api.event.v1.EventManager
import org.melmevik.oneconfig.api.event.v1.events.KeyInputEvent
import org.melmevik.polyplus.mixin.client.MixinKeyBindCaptureChar
import org.melmevik.polyplus.mixin.client.ping.MixinPingWheelKeys
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

class KeyboardHandler {
    private companion object {
        const val GLFW_RELEASE = 0
    }

    private var clipboard = ""

    fun setClipboard(text: String) {
        clipboard = text
    }

    /** A key event from the window; true when a hook, the screen or the game used it (the window's content gets the rest). */
    fun keyPress(window: Long, action: Int, event: net.minecraft.client.input.KeyEvent): Boolean {
        val head = CallbackInfo("method_1466", true)
        MixinHandlers.call(MixinPingWheelKeys(), "polyplus\$escapeWheel", window, action, event, head)
        if (head.isCancelled) return true
        EventManager.post(KeyInputEvent(event.key(), event.scancode(), action, event.modifiers()))
        val minecraft = Minecraft.getInstance()
        val screen = minecraft.screen
        if (action == GLFW_RELEASE) return screen != null && !ScreenKeyboardEvents.allowKeyRelease(screen).invoker().allowKeyRelease(screen, event)
        if (screen == null && event.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_F3) return true.also { minecraft.debugEntries.toggleOverlay() }
        if (screen == null) return event.isEscape.also {
            if (it) minecraft.pauseGame(false) else KeyMapping.click(com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM.getOrCreate(event.key()))
        }
        if (!ScreenKeyboardEvents.allowKeyPress(screen).invoker().allowKeyPress(screen, event)) return true
        return screen.keyPressed(event)
    }

    /** Intermediary name of [keyPress]. */
    fun method_1466(window: Long, action: Int, event: net.minecraft.client.input.KeyEvent) = keyPress(window, action, event)

    /**
     * A typed character from the window (intermediary name of charTyped); true when it goes on to the
     * screen, whose focused text field in the window takes it.
     */
    fun method_1457(window: Long, codepoint: Int, modifiers: Int): Boolean {
        val head = CallbackInfo("method_1457", true)
        MixinHandlers.call(MixinKeyBindCaptureChar(), "polyplus\$blockCaptureChar", head)
        if (head.isCancelled) return false
        val screen = Minecraft.getInstance().screen ?: return true
        return ScreenKeyboardEvents.allowCharType(screen).invoker().allowCharType(screen, CharacterEvent(codepoint, modifiers))
    }

    /** Intermediary name of [setClipboard]. */
    fun method_1455(text: String) = setClipboard(text)
}
