// Stand-in for Minecraft's inventory/container screen base (host class, not rebuilt): its key and
// mouse handlers, under their legacy (hashed) names as well.
package net.minecraft.client.gui.screens.inventory

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

abstract class AbstractContainerScreen<T>(title: Component) : Screen(title) {
    /** Legacy (hashed) name of [keyPressed]: the typed character and the key. */
    open fun m_29116903(typed: Char, key: Int) {
        keyPressed(key, 0, 0)
    }

    open fun keyPressed(key: Int, scanCode: Int, modifiers: Int): Boolean = false

    /** Legacy (hashed) name of [mouseClicked]. */
    open fun m_23755539(mouseX: Int, mouseY: Int, button: Int) {
        mouseClicked(mouseX.toDouble(), mouseY.toDouble(), button)
    }

    open fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean = false

    /** Legacy (hashed) name of [mouseReleased]. */
    open fun m_47537840(mouseX: Int, mouseY: Int, button: Int) {
        mouseReleased(mouseX.toDouble(), mouseY.toDouble(), button)
    }

    open fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean = false
}
