// Stand-in for OneConfig's keybind manager (the maker's library, not served): the keys and mouse
// buttons held now (from the key and mouse input events), the config keybinds by title, each told
// when its chord is pressed and released, and the input captures that hold keybinds back while a
// binding is being recorded (as typing in a text field does). OneConfig's own keybind (OneConfigConfig's,
// right shift) is one of them: its press opens OneConfig on the client's next tick, unless a screen
// has opened it by then (the lobby takes the key itself).
package org.melmevik.oneconfig.api.ui.v1.keybind

import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.BooleanSupplier
import net.minecraft.client.Minecraft
import org.lwjgl.glfw.GLFW
import org.melmevik.oneconfig.api.event.v1.events.KeyInputEvent
import org.melmevik.oneconfig.api.event.v1.events.MouseInputEvent
import org.melmevik.oneconfig.api.event.v1.events.WindowFocusEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.oneconfig.api.ui.v1.OneConfigUI
import org.melmevik.oneconfig.internal.OneConfigConfig
import org.melmevik.oneconfig.internal.ui.compose.impls.OneConfigUIScreen

object KeybindManager {
    /** A keybind of a config, shown under [title]; [onState] hears each press and release of it. */
    class ConfigKeybind(val title: String, val keybind: OneConfigKeybind, val onState: (Boolean) -> Unit) {
        var down = false
    }

    private val keys = LinkedHashSet<Int>()
    private val buttons = LinkedHashSet<Int>()
    private val captures = CopyOnWriteArrayList<BooleanSupplier>()
    private val configs = CopyOnWriteArrayList<ConfigKeybind>()

    val heldKeys: Set<Int> get() = keys.toSet()

    init {
        object : EventHandler<KeyInputEvent>() {
            override fun handle(event: KeyInputEvent): Boolean {
                if (event.action == GLFW.GLFW_PRESS) keys += event.key else if (event.action == GLFW.GLFW_RELEASE) keys -= event.key
                updateConfigKeybinds()
                return false
            }
        }.register()
        object : EventHandler<MouseInputEvent>() {
            override fun handle(event: MouseInputEvent): Boolean {
                if (event.action == GLFW.GLFW_PRESS) buttons += event.button else buttons -= event.button
                updateConfigKeybinds()
                return false
            }
        }.register()
        object : EventHandler<WindowFocusEvent.Lost>() {
            override fun handle(event: WindowFocusEvent.Lost): Boolean {
                keys.clear(); buttons.clear()
                updateConfigKeybinds()
                return false
            }
        }.register()
        registerConfigKeybind("Open OneConfig", OneConfigConfig.oneConfigKeybind) { down ->
            val minecraft = Minecraft.getInstance()
            if (down) minecraft.execute { if (minecraft.screen !is OneConfigUIScreen) OneConfigUI.open() }
        }
    }

    fun addInputCapture(capture: BooleanSupplier) {
        captures += capture
    }

    fun removeInputCapture(capture: BooleanSupplier) {
        captures -= capture
    }

    /** True while a capture holds keybinds back. */
    fun isCapturing(): Boolean = captures.any { it.asBoolean }

    /** Whether pressing mouse [button] now completes [keybind]. */
    fun isTriggeredByMouse(keybind: OneConfigKeybind, button: Int): Boolean {
        if (isCapturing() || keybind.mouseBtns?.contains(button) != true) return false
        return keybind.test(heldKeys, buttons + button, heldMods())
    }

    /** The modifier bits of the modifier keys held now. */
    private fun heldMods(): Byte = keys.fold(0) { acc, key -> acc or KeyModifiers.of(key).toInt() }.toByte()

    fun registerConfigKeybind(title: String, keybind: OneConfigKeybind, onState: (Boolean) -> Unit) {
        configs += ConfigKeybind(title, keybind, onState)
    }

    /** Tells each config keybind whose chord was met or let go; while a capture is active or text is typed, none newly presses. */
    private fun updateConfigKeybinds() {
        val heldBack = isCapturing() || TextInputFocus.isTyping()
        for (bind in configs) {
            val down = bind.keybind.test(keys, buttons, heldMods()) && (bind.down || !heldBack)
            if (down != bind.down) bind.onState(down.also { bind.down = it })
        }
    }

    fun configKeybinds(): List<ConfigKeybind> = configs.toList()
}
