// Stand-in for Essential's invite-or-host flow (another mod, not rebuilt; hosting a world for friends
// goes through Essential's servers, which this machine lacks, and its classes load only while Essential
// is installed): it opens a plain titled screen, over the one it closes back to.
@file:ModStandIn("essential")

package gg.essential.gui.sps

import net.fabricmc.loader.impl.launch.knot.ModStandIn
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

fun launchInviteOrHostModalFlow() {
    val minecraft = Minecraft.getInstance()
    val parent = minecraft.screen
    minecraft.setScreen(object : Screen(Component.literal("Invite or host")) {
        override fun onClose() {
            minecraft.setScreen(parent)
        }
    })
}
