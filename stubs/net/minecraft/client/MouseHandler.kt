// Stand-in for Minecraft's mouse handler (host class, not rebuilt): the cursor's position in
// window pixels and the buttons held, which the host window reports as the mouse moves and clicks;
// each button event is posted to OneConfig as its input hook on this class does. The listed mixins'
// head hooks on the button event (MixinWatermarkMouse, which may take it, and MixinMouseHandler) are
// merged in.
package net.minecraft.client

import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import org.melmevik.oneconfig.api.event.v1.EventManager
import org.melmevik.oneconfig.api.event.v1.events.MouseInputEvent
import org.melmevik.polyplus.mixin.client.MixinMouseHandler
import org.melmevik.polyplus.mixin.client.MixinWatermarkMouse
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

class MouseHandler {
    private var xpos = 0.0
    private var ypos = 0.0
    private var leftPressed = false

    fun xpos(): Double = xpos

    fun ypos(): Double = ypos

    fun isLeftPressed(): Boolean = leftPressed

    /** Look movement gathered since the player last turned (intermediary names of accumulatedDX/DY). */
    private var field_1789 = 0.0
    private var field_1787 = 0.0

    fun onMove(window: Long, x: Double, y: Double) {
        field_1789 += x - xpos
        field_1787 += y - ypos
        xpos = x
        ypos = y
    }

    /**
     * A button event; [action] is GLFW_PRESS (1) or GLFW_RELEASE (0). Hands on to [method_1601], the
     * name the mixins target; true when a hook took it (the window's content doesn't get it).
     */
    fun onPress(window: Long, button: Int, action: Int, mods: Int) = method_1601(window, button, action, mods)

    /** Turns the player by the gathered movement (intermediary name of turnPlayer); the stand-in player only uses it up. */
    fun method_1606(movementTime: Double) {
        field_1789 = 0.0
        field_1787 = 0.0
    }

    /** A scroll of the mouse wheel (intermediary name of onScroll); in game it would change the hotbar slot. */
    fun method_1598(window: Long, xOffset: Double, yOffset: Double) {}

    /** A button event as the game hands it on (intermediary name of onButton). */
    fun method_1601(window: Long, button: net.minecraft.client.input.MouseButtonInfo, action: Int) =
        onPress(window, button.button(), action, button.modifiers())

    /** Intermediary name of [onPress]: the button event itself. */
    fun method_1601(window: Long, button: Int, action: Int, mods: Int): Boolean {
        val head = CallbackInfo("method_1601", true)
        MixinHandlers.call(MixinWatermarkMouse(), "polyplus\$dragWatermark", window, button, action, mods, head)
        if (head.isCancelled) return true
        MixinHandlers.call(MixinMouseHandler(), "polyplus\$trackButton", window, button, action, mods, CallbackInfo("method_1601", false))
        EventManager.post(MouseInputEvent(button, action, mods))
        if (button == 0) leftPressed = action == 1
        return false
    }
}
