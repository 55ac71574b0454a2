// Stand-in for Essential's GUI helper (another mod, not served; its classes load only while Essential is
// installed): opens one of Essential's screens over the current one unless one of that type is already
// open, and shows a modal (here a screen of its own) made for its modal manager, this helper.
package gg.essential.util

import net.fabricmc.loader.impl.launch.knot.ModStandIn
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen

@ModStandIn("essential")
object GuiUtil {
    @JvmStatic
    fun openScreen(type: Class<*>, factory: () -> Screen) {
        val minecraft = Minecraft.getInstance()
        if (!type.isInstance(minecraft.screen)) minecraft.setScreen(factory())
    }

    fun pushModal(modal: (GuiUtil) -> Screen) {
        Minecraft.getInstance().setScreen(modal(this))
    }
}
