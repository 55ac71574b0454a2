// Stand-in for Essential's screenshot browser (another mod, not rebuilt; its classes load only while
// Essential is installed): a plain titled screen that closes back to the one it opened over.
package gg.essential.gui.screenshot.components

import net.fabricmc.loader.impl.launch.knot.ModStandIn
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

@ModStandIn("essential")
class ScreenshotBrowser : Screen(Component.literal("Screenshots")) {
    private val parent = Minecraft.getInstance().screen

    override fun onClose() {
        Minecraft.getInstance().setScreen(parent)
    }
}
