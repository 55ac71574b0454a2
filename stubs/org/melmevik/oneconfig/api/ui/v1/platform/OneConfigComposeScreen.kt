// Stand-in for OneConfig's Compose screen (the maker's library, not served): a host screen whose
// content is the subclass's Content() (in a context-menu host, under any open Confirm prompt), shown by the launcher's window; dismiss() returns to the
// screen it was opened over. Escape that the screen's own key handler leaves closes the topmost open popup (EscapeStack)
// before the screen. Tab and the arrow keys switch on keyboard mode.
package org.melmevik.oneconfig.api.ui.v1.platform

import androidx.compose.runtime.Composable
import net.minecraft.client.Minecraft
import org.lwjgl.glfw.GLFW
import org.melmevik.oneconfig.api.ui.v1.a11y.A11y
import org.melmevik.oneconfig.api.ui.v1.components.Confirm
import org.melmevik.oneconfig.api.ui.v1.components.ContextMenuHost
import org.melmevik.oneconfig.api.ui.v1.components.EscapeStack
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

abstract class OneConfigComposeScreen(
    val parent: Screen? = null,
    val renderMode: RenderMode = RenderMode.Continuous,
) : Screen(Component.literal("")) {
    enum class RenderMode { Continuous }

    @Composable
    abstract fun Content()

    /** The screen this one was opened over, under OneConfig's other name for [parent]. */
    val previous: Screen? get() = parent

    /** A key the screen takes before its content does; true when it used it. */
    open fun handleKeyPressed(key: Int, modifiers: Int): Boolean = false

    /**
     * The screen's own keys first, then Escape closes the topmost open popup (EscapeStack), then the host's (Escape);
     * the content gets what none used. Tab and the arrow keys put OneConfig in keyboard mode (A11y.keyboardMode), where
     * they move focus.
     */
    override fun keyPressed(event: net.minecraft.client.input.KeyEvent): Boolean {
        if (event.key() == GLFW.GLFW_KEY_TAB || event.key() in GLFW.GLFW_KEY_RIGHT..GLFW.GLFW_KEY_UP) A11y.keyboardMode = true
        return handleKeyPressed(event.key(), event.modifiers()) || event.isEscape && EscapeStack.closeTop() || super.keyPressed(event)
    }

    /** Whether Escape closes the screen (OneConfig's name for shouldCloseOnEsc). */
    open val closeOnEscape: Boolean get() = true

    override fun shouldCloseOnEsc(): Boolean = closeOnEscape

    /** Whether the world behind the screen is blurred, and dimmed, while it is open. */
    open val blurBackground: Boolean get() = true

    open val dimBackground: Boolean get() = true

    /** A mouse button the screen takes before its content does; true when it used it. */
    open fun handleMouseClicked(button: Int): Boolean = false

    fun dismiss() {
        Minecraft.getInstance().setScreen(parent)
    }

    override fun onClose() = dismiss()

    @Composable
    override fun HostContent() = ContextMenuHost {
        Content()
        Confirm.Host()
    }
}
