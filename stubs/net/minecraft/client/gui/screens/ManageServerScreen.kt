// Stand-in for Minecraft's add/edit server screen (host class, not rebuilt): name and address
// fields, Done saves them into the server entry and answers the screen that opened it.
package net.minecraft.client.gui.screens

import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.network.chat.Component

open class ManageServerScreen(
    private val lastScreen: Screen?,
    title: Component,
    private val callback: (Boolean) -> Unit,
    private val serverData: ServerData,
) : Screen(title) {
    private var nameEdit: EditBox? = null
    private var ipEdit: EditBox? = null

    override fun init() {
        nameEdit = addRenderableWidget(EditBox(font, width / 2 - 100, 66, 200, 20, Component.translatable("addServer.enterName")))
            .also { it.setValue(serverData.name) }
        ipEdit = addRenderableWidget(EditBox(font, width / 2 - 100, 106, 200, 20, Component.translatable("addServer.enterIp")))
            .also { it.setMaxLength(128); it.setValue(serverData.ip) }
        addRenderableWidget(Button.builder(Component.translatable("gui.done")) { onAdd() }.bounds(width / 2 - 100, height / 4 + 114, 200, 20).build())
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel")) { callback(false) }.bounds(width / 2 - 100, height / 4 + 138, 200, 20).build())
    }

    private fun onAdd() {
        serverData.name = nameEdit?.getValue().orEmpty()
        serverData.ip = ipEdit?.getValue().orEmpty()
        callback(true)
    }

    override fun onClose() {
        minecraft?.setScreen(lastScreen)
    }
}
