// Stand-in for Fabric API's client command source (loader library, not served by a registry): who runs a
// client command, and where its replies go: into the chat, as the game's client-side source puts them.
package net.fabricmc.fabric.api.client.command.v2

import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

interface FabricClientCommandSource {
    fun sendFeedback(message: Component) = Minecraft.getInstance().gui.getChat().addMessage(message)
}
