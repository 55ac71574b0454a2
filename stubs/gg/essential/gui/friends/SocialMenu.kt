// Stand-in for Essential's friends and messages screen (another mod, not rebuilt; its social network is a
// server this machine lacks, and its classes load only while Essential is installed): a plain titled
// screen that closes back to the one it opened over.
package gg.essential.gui.friends

import net.fabricmc.loader.impl.launch.knot.ModStandIn
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

@ModStandIn("essential")
class SocialMenu : Screen(Component.literal("Friends")) {
    private val parent = Minecraft.getInstance().screen

    override fun onClose() {
        Minecraft.getInstance().setScreen(parent)
    }
}
