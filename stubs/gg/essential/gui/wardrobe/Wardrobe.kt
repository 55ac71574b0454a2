// Stand-in for Essential's wardrobe of emotes and outfits (another mod, not rebuilt; its cosmetics are a
// server this machine lacks, and its classes load only while Essential is installed): a plain titled
// screen that closes back to the one it opened over.
package gg.essential.gui.wardrobe

import net.fabricmc.loader.impl.launch.knot.ModStandIn
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

@ModStandIn("essential")
class Wardrobe : Screen(Component.literal("Wardrobe")) {
    private val parent = Minecraft.getInstance().screen

    override fun onClose() {
        Minecraft.getInstance().setScreen(parent)
    }
}
