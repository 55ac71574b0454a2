// Stand-in for Minecraft's mouse handler (host class, not rebuilt): the cursor's position in
// window pixels and the buttons held, which the host window reports as the mouse moves, clicks and
// scrolls; each button event is posted to OneConfig as its input hook on this class does. The listed
// mixins' head hooks are merged in: MixinPingWheelMouse's, as Mixin merges it into the game's class
// (the stand-in extends it: the look movement it shadows is the handler's own, and its hooks run at
// the head of the turn, the scroll and the button event), then on the button event MixinWatermarkMouse's
// (which may take it) and MixinMouseHandler's.
package net.minecraft.client

import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.input.MouseButtonInfo
import org.lwjgl.glfw.GLFW
import org.melmevik.oneconfig.api.event.v1.EventManager
import org.melmevik.oneconfig.api.event.v1.events.MouseInputEvent
import org.melmevik.polyplus.mixin.client.MixinMouseHandler
import org.melmevik.polyplus.mixin.client.MixinWatermarkMouse
import org.melmevik.polyplus.mixin.client.ping.MixinPingWheelMouse
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

class MouseHandler : MixinPingWheelMouse() {
    private var xpos = 0.0
    private var ypos = 0.0
    private var leftPressed = false

    fun xpos(): Double = xpos

    fun ypos(): Double = ypos

    fun isLeftPressed(): Boolean = leftPressed

    /** Look movement gathered since the player last turned: the mixin's shadowed field_1789/field_1787 (accumulatedDX/DY). */
    private var accumulatedDX: Double
        get() = ACCUMULATED_DX.getDouble(this)
        set(value) = ACCUMULATED_DX.setDouble(this, value)

    private var accumulatedDY: Double
        get() = ACCUMULATED_DY.getDouble(this)
        set(value) = ACCUMULATED_DY.setDouble(this, value)

    fun onMove(window: Long, x: Double, y: Double) {
        accumulatedDX += x - xpos
        accumulatedDY += y - ypos
        xpos = x
        ypos = y
    }

    /**
     * A button event; [action] is GLFW_PRESS (1) or GLFW_RELEASE (0). Hands on to [method_1601], the
     * name the mixins target; true when a hook took it (the window's content doesn't get it).
     */
    fun onPress(window: Long, button: Int, action: Int, mods: Int) = method_1601(window, MouseButtonInfo(button, mods), action)

    /**
     * Turns the player by the gathered movement while no screen is open (intermediary name of turnPlayer;
     * 0.15° a pixel, the default sensitivity's). MixinPingWheelMouse's head hook may give it to the wheel instead.
     */
    fun method_1606(movementTime: Double) {
        val head = CallbackInfo("method_1606", true)
        MixinHandlers.call(this, "polyplus\$steerWheel", movementTime, head)
        if (head.isCancelled) return
        val minecraft = Minecraft.getInstance()
        minecraft.player?.takeIf { minecraft.screen == null }?.let { player ->
            player.yRot += (accumulatedDX * 0.15).toFloat()
            player.xRot = (player.xRot + (accumulatedDY * 0.15).toFloat()).coerceIn(-90f, 90f)
        }
        accumulatedDX = 0.0
        accumulatedDY = 0.0
    }

    /**
     * A scroll of the mouse wheel (intermediary name of onScroll), GLFW's offsets (up is positive y); in
     * game it would change the hotbar slot. True when MixinPingWheelMouse's head hook took it.
     */
    fun method_1598(window: Long, xOffset: Double, yOffset: Double): Boolean {
        val head = CallbackInfo("method_1598", true)
        MixinHandlers.call(this, "polyplus\$scrollWheel", window, xOffset, yOffset, head)
        return head.isCancelled
    }

    /** A button event as the game hands it on (intermediary name of onButton), after MixinPingWheelMouse's head hook. */
    fun method_1601(window: Long, button: MouseButtonInfo, action: Int): Boolean {
        val head = CallbackInfo("method_1601", true)
        MixinHandlers.call(this, "polyplus\$clickWheel", window, button, action, head)
        return head.isCancelled || method_1601(window, button.button(), action, button.modifiers())
    }

    /** The button event in its (window, button, action, mods) form, which the other listed hooks target. */
    fun method_1601(window: Long, button: Int, action: Int, mods: Int): Boolean {
        val head = CallbackInfo("method_1601", true)
        MixinHandlers.call(MixinWatermarkMouse(), "polyplus\$dragWatermark", window, button, action, mods, head)
        if (head.isCancelled) return true
        MixinHandlers.call(MixinMouseHandler(), "polyplus\$trackButton", window, button, action, mods, CallbackInfo("method_1601", false))
        EventManager.post(MouseInputEvent(button, action, mods))
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) leftPressed = action == GLFW.GLFW_PRESS
        return false
    }

    private companion object {
        val ACCUMULATED_DX = shadowed("field_1789")
        val ACCUMULATED_DY = shadowed("field_1787")

        fun shadowed(name: String) = MixinPingWheelMouse::class.java.getDeclaredField(name).apply { isAccessible = true }
    }
}
