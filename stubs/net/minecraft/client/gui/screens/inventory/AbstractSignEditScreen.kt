// Stand-in for Minecraft's sign editor (host class, not rebuilt): it opens with the lines of the
// sign's side as the player will edit them, each read as its text in the selected language.
package net.minecraft.client.gui.screens.inventory

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.world.level.block.entity.SignBlockEntity

open class AbstractSignEditScreen(sign: SignBlockEntity, isFrontText: Boolean, filtered: Boolean, title: Component) : Screen(title) {
    /** The lines being edited (intermediary field_40425). */
    @JvmField
    val messages: Array<String> = Array(4) { sign.getText(isFrontText).getMessage(it, filtered).string }
}
