// Stand-in for Minecraft's anvil screen (host class, not rebuilt): its name field starts as the
// input item's name, read as its text in the selected language, and follows the input slot.
package net.minecraft.client.gui.screens.inventory

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.world.item.ItemStack

open class AnvilScreen(private var input: ItemStack?) : Screen(Component.translatable("container.repair")) {
    var name = ""
        private set

    /** Creates the name field (intermediary method_2403). */
    fun subInit() = method_2403()

    fun method_2403() {
        name = input?.getHoverName()?.string.orEmpty()
    }

    /** The input slot (0) changed (intermediary method_7635). */
    fun slotChanged(slot: Int, stack: ItemStack?) = method_7635(slot, stack)

    fun method_7635(slot: Int, stack: ItemStack?) {
        if (slot != 0) return
        input = stack
        name = stack?.getHoverName()?.string.orEmpty()
    }
}
