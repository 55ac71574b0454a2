// Stand-in for Minecraft's add/edit server screen (host class, not rebuilt): name and address
// fields, Done saves them into the server entry and answers the screen that opened it.
// MixinManageServerScreen is merged in (the stand-in extends it, as Mixin merges it into the game's
// class): the fields it shadows are the screen's, its hooks run at the end of init and at the head of onAdd.
package net.minecraft.client.gui.screens

import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.network.chat.Component
import org.melmevik.polyplus.mixin.client.MixinManageServerScreen
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

open class ManageServerScreen(
    private val lastScreen: Screen?,
    title: Component,
    private val callback: (Boolean) -> Unit,
    serverData: ServerData,
) : MixinManageServerScreen(title) {
    init {
        MixinHandlers.shadowing(this, "serverData" to serverData)
    }

    /** The mixin's shadowed field [name], which is the screen's own. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> own(name: String): T = MixinHandlers.shadowed(this, name) as T

    override fun init() {
        val serverData = own<ServerData>("serverData")
        val nameEdit = addRenderableWidget(EditBox(font, width / 2 - 100, 66, 200, 20, Component.translatable("addServer.enterName")))
            .also { it.setValue(serverData.name) }
        val ipEdit = addRenderableWidget(EditBox(font, width / 2 - 100, 106, 200, 20, Component.translatable("addServer.enterIp")))
            .also { it.setMaxLength(128); it.setValue(serverData.ip) }
        MixinHandlers.shadowing(this, "nameEdit" to nameEdit, "ipEdit" to ipEdit)
        addRenderableWidget(Button.builder(Component.translatable("gui.done")) { onAdd() }.bounds(width / 2 - 100, height / 4 + 114, 200, 20).build())
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel")) { callback(false) }.bounds(width / 2 - 100, height / 4 + 138, 200, 20).build())
        MixinHandlers.call(this, "polyplus\$addFolderBox", CallbackInfo("init", false))
    }

    private fun onAdd() {
        MixinHandlers.call(this, "polyplus\$saveFolder", CallbackInfo("onAdd", false))
        own<ServerData>("serverData").apply {
            name = own<EditBox>("nameEdit").getValue()
            ip = own<EditBox>("ipEdit").getValue()
        }
        callback(true)
    }

    override fun onClose() {
        minecraft?.setScreen(lastScreen)
    }
}
