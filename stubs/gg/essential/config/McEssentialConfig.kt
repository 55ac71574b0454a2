// Stand-in for Essential's settings menu (another mod, not rebuilt; its classes load only while
// Essential is installed): its screen is a plain titled one that closes back to the one it opened over.
package gg.essential.config

import net.fabricmc.loader.impl.launch.knot.ModStandIn
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

@ModStandIn("essential")
object McEssentialConfig {
    fun gui(): SettingsScreen = SettingsScreen(Minecraft.getInstance().screen)

    class SettingsScreen(private val parent: Screen?) : Screen(Component.literal("Essential Settings")) {
        override fun onClose() {
            Minecraft.getInstance().setScreen(parent)
        }
    }
}
