// Stand-in for Minecraft's multiplayer screen (host class, not rebuilt; no server is pinged or
// joined here): the saved servers, their list, the join/edit/delete/back buttons in two rows, and
// the deletion of the selected server.
package net.minecraft.client.gui.screens.multiplayer

import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.ServerList
import net.minecraft.network.chat.Component

open class JoinMultiplayerScreen(private val lastScreen: Screen?) : Screen(Component.translatable("multiplayer.title")) {
    private val servers = ServerList()

    @JvmField
    protected var serverSelectionList: ServerSelectionList? = null
    private var joinButton: Button? = null
    private var editButton: Button? = null
    private var deleteButton: Button? = null
    private var backButton: Button? = null

    fun getServers(): ServerList = servers

    override fun init() {
        servers.load()
        serverSelectionList = ServerSelectionList(this).also { it.updateOnlineServers(servers) }
        joinButton = addRenderableWidget(Button.builder(Component.translatable("selectServer.select")) {}.build())
        editButton = addRenderableWidget(Button.builder(Component.translatable("selectServer.edit")) {}.build())
        deleteButton = addRenderableWidget(Button.builder(Component.translatable("selectServer.delete")) { deleteCallback(true) }.build())
        backButton = addRenderableWidget(Button.builder(Component.translatable("gui.back")) { onClose() }.build())
        repositionElements()
        onSelectedChange()
    }

    /** Join on the upper row, edit, delete and back on the lower one, centred. */
    protected open fun repositionElements() {
        joinButton?.let { it.setWidth(100); it.setPosition(width / 2 - 50, height - 54) }
        listOfNotNull(editButton, deleteButton, backButton).forEachIndexed { index, button ->
            button.setWidth(74)
            button.setPosition(width / 2 - 116 + index * 78, height - 30)
        }
    }

    override fun tick() {}

    override fun onClose() {
        minecraft?.setScreen(lastScreen)
    }

    /** Answer of the delete confirmation: removes the selected saved server when confirmed. */
    fun deleteCallback(reallyDelete: Boolean) {
        val entry = serverSelectionList?.getSelected() as? ServerSelectionList.OnlineServerEntry
        if (reallyDelete && entry != null) {
            servers.remove(entry.getServerData())
            serverSelectionList?.updateOnlineServers(servers)
        }
    }

    /** Only a saved server can be joined, edited or deleted. */
    fun onSelectedChange() {
        val saved = serverSelectionList?.getSelected() is ServerSelectionList.OnlineServerEntry
        joinButton?.active = saved
        editButton?.active = saved
        deleteButton?.active = saved
    }
}
