// Stand-in for Minecraft's multiplayer screen (host class, not rebuilt; no server is pinged, a join
// ends on the connect screen's "connection lost"): the saved servers, their list, the join/add/edit/delete/back
// buttons in two rows, the server editor that Add (a new server) and Edit (the selected one) open, whose Done
// adds or updates the server, and the deletion of the selected server. MixinJoinMultiplayerScreen is merged in,
// as Mixin merges it into the game's class: the fields it shadows are the screen's, its hooks run at
// the end of init, repositionElements, tick and onSelectedChange and at the head of deleteCallback.
// It implements JoinMultiplayerScreenAccessor, as the game's class does once the config's accessors are
// applied. The window shows the frame the game renderer collected from it (title, rows, buttons), a
// click goes to the button or row under it, and the mouse wheel scrolls the list.
package net.minecraft.client.gui.screens.multiplayer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConnectScreen
import net.minecraft.client.gui.screens.ManageServerScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.ServerList
import net.minecraft.client.multiplayer.resolver.ServerAddress
import net.minecraft.client.resources.language.I18n
import net.minecraft.network.chat.Component
import org.melmevik.polyplus.mixin.client.MixinJoinMultiplayerScreen
import org.melmevik.polyplus.mixin.client.access.JoinMultiplayerScreenAccessor
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

open class JoinMultiplayerScreen(private val lastScreen: Screen?) :
    MixinJoinMultiplayerScreen(Component.translatable("multiplayer.title")), JoinMultiplayerScreenAccessor {
    private val servers = ServerList()

    private var joinButton: Button? = null
    private var addButton: Button? = null
    private var editButton: Button? = null
    private var deleteButton: Button? = null
    private var backButton: Button? = null

    /** The server the editor that Add or Edit opened works on (for Edit, a copy of the selected one). */
    private var editingServer: ServerData? = null

    /** The frame the game renderer last collected from this screen, which the window shows, and the layer the screen drew on. */
    private var frame by mutableStateOf<GuiGraphicsExtractor?>(null)
    private var layer = 0

    fun getServers(): ServerList = servers

    override fun `polyplus$serverSelectionList`(): ServerSelectionList? = serverSelectionList

    override fun init() {
        servers.load()
        serverSelectionList = ServerSelectionList(this).also { it.updateOnlineServers(servers) }
        joinButton = addRenderableWidget(Button.builder(Component.translatable("selectServer.select")) { joinSelectedServer() }.build())
        addButton = addRenderableWidget(Button.builder(Component.translatable("selectServer.add")) {
            val server = ServerData(I18n.get("selectServer.defaultName"), "", ServerData.Type.OTHER).also { editingServer = it }
            minecraft?.setScreen(ManageServerScreen(this, Component.translatable("manageServer.add.title"), ::addServerCallback, server))
        }.build())
        editButton = addRenderableWidget(Button.builder(Component.translatable("selectServer.edit")) {
            val selected = (serverSelectionList?.getSelected() as? ServerSelectionList.OnlineServerEntry)?.getServerData() ?: return@builder
            val server = ServerData(selected.name, selected.ip, ServerData.Type.OTHER).also { it.copyNameIconFrom(selected); editingServer = it }
            minecraft?.setScreen(ManageServerScreen(this, Component.translatable("manageServer.edit.title"), ::editServerCallback, server))
        }.build())
        deleteButton = addRenderableWidget(Button.builder(Component.translatable("selectServer.delete")) { deleteCallback(true) }.build())
        backButton = addRenderableWidget(Button.builder(Component.translatable("gui.back")) { onClose() }.build())
        // The buttons are the ones the mixin shadows (in the game they are one field each).
        for ((name, button) in listOf("joinButton" to joinButton, "editButton" to editButton, "deleteButton" to deleteButton)) {
            MixinJoinMultiplayerScreen::class.java.getDeclaredField(name).apply { isAccessible = true }.set(this, button)
        }
        repositionElements()
        onSelectedChange()
        MixinHandlers.call(this, "polyplus\$initializeFeaturedServers", CallbackInfo("init", false))
    }

    /** The list between the title and the buttons; join and add on the upper button row, edit, delete and back on the lower one, centred. */
    protected open fun repositionElements() {
        serverSelectionList?.updateSizeAndPosition(width, height - HEADER_HEIGHT - FOOTER_HEIGHT, HEADER_HEIGHT)
        listOfNotNull(joinButton, addButton).forEachIndexed { index, button ->
            button.setWidth(100)
            button.setPosition(width / 2 - 102 + index * 104, height - 54)
        }
        listOfNotNull(editButton, deleteButton, backButton).forEachIndexed { index, button ->
            button.setWidth(74)
            button.setPosition(width / 2 - 116 + index * 78, height - 30)
        }
        MixinHandlers.call(this, "polyplus\$refitSortButton", CallbackInfo("repositionElements", false))
    }

    override fun tick() {
        MixinHandlers.call(this, "polyplus\$refreshFeaturedServersWhenChanged", CallbackInfo("tick", false))
    }

    override fun onClose() {
        minecraft?.setScreen(lastScreen)
    }

    /** Joins the selected saved server (or featured row's server) through the connect screen. */
    fun joinSelectedServer() {
        val entry = serverSelectionList?.getSelected() as? ServerSelectionList.OnlineServerEntry ?: return
        val data = entry.getServerData()
        ConnectScreen.startConnecting(this, minecraft ?: Minecraft.getInstance(), ServerAddress.parseString(data.ip), data, false, null)
    }

    /** Answer of the delete confirmation: removes the selected saved server when confirmed, and saves the list. */
    fun deleteCallback(reallyDelete: Boolean) {
        MixinHandlers.call(this, "polyplus\$demoteDeletedFeaturedServer", reallyDelete, CallbackInfo("deleteCallback", false))
        val entry = serverSelectionList?.getSelected() as? ServerSelectionList.OnlineServerEntry
        if (reallyDelete && entry != null) {
            servers.remove(entry.getServerData())
            servers.save()
            serverSelectionList?.updateOnlineServers(servers)
        }
    }

    /** The editor's answer for Add: a confirmed server is saved (a hidden one at its address is saved instead), then this screen shows again. */
    private fun addServerCallback(confirmed: Boolean) {
        val server = editingServer
        if (confirmed && server != null) {
            servers.unhide(server.ip)?.copyNameIconFrom(server) ?: servers.add(server, false)
            servers.save()
            serverSelectionList?.setSelected(null)
            serverSelectionList?.updateOnlineServers(servers)
        }
        minecraft?.setScreen(this)
    }

    /** The editor's answer for Edit: a confirmed edit is copied into the selected server, then this screen shows again. */
    private fun editServerCallback(confirmed: Boolean) {
        val selected = (serverSelectionList?.getSelected() as? ServerSelectionList.OnlineServerEntry)?.getServerData()
        val server = editingServer
        if (confirmed && selected != null && server != null) {
            selected.copyNameIconFrom(server)
            servers.save()
            serverSelectionList?.updateOnlineServers(servers)
        }
        minecraft?.setScreen(this)
    }

    /** Only a saved server can be joined, edited or deleted. */
    fun onSelectedChange() {
        val saved = serverSelectionList?.getSelected() is ServerSelectionList.OnlineServerEntry
        joinButton?.active = saved
        editButton?.active = saved
        deleteButton?.active = saved
        MixinHandlers.call(this, "polyplus\$disableRemoteRowEditing", CallbackInfo("onSelectedChange", false))
    }

    /** The menu background, the title, the list's rows, then each button with its label. */
    override fun extractRenderState(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
        super.extractRenderState(graphics, mouseX, mouseY, tickDelta)
        layer = graphics.stratum
        graphics.fill(0, 0, width, height, BACKGROUND)
        graphics.text(font, getTitle().string, width / 2 - font.width(getTitle()) / 2, 20, WHITE)
        serverSelectionList?.extractRenderState(graphics, mouseX, mouseY, tickDelta)
        for (button in children().filterIsInstance<AbstractWidget>().filter { it.visible }) {
            graphics.fill(button.x, button.y, button.x + button.width, button.y + button.height, if (button.isActive) BUTTON else BUTTON_INACTIVE)
            graphics.text(font, button.message.string, button.x + button.width / 2 - font.width(button.message) / 2, button.y + 6, WHITE)
        }
        frame = graphics
    }

    /** A click on a button presses it; else the list takes it. */
    override fun mouseClicked(event: MouseButtonEvent, doubleClick: Boolean): Boolean =
        children().filterIsInstance<AbstractWidget>().any { it.mouseClicked(event.x(), event.y(), event.button()) } ||
            serverSelectionList?.mouseClicked(event, doubleClick) == true

    /** A wheel turn over the list scrolls it. */
    fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean =
        serverSelectionList?.mouseScrolled(mouseX, mouseY, scrollX, scrollY) == true

    @Composable
    override fun HostContent() {
        val shown = frame ?: return
        BoxWithConstraints(Modifier.fillMaxSize().pointerInput(Unit) {
            detectTapGestures { at ->
                val x = at.x * this@JoinMultiplayerScreen.width / size.width
                val y = at.y * this@JoinMultiplayerScreen.height / size.height
                mouseClicked(MouseButtonEvent(x.toDouble(), y.toDouble(), 0), false)
            }
        }.pointerInput(Unit) {
            // The wheel's turns that the mouse handler left, as GLFW's offsets (up positive, where Compose counts down).
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    val change = event.changes.firstOrNull()?.takeIf { event.type == PointerEventType.Scroll && !it.isConsumed } ?: continue
                    val x = change.position.x * this@JoinMultiplayerScreen.width / size.width
                    val y = change.position.y * this@JoinMultiplayerScreen.height / size.height
                    if (mouseScrolled(x.toDouble(), y.toDouble(), -change.scrollDelta.x.toDouble(), -change.scrollDelta.y.toDouble())) change.consume()
                }
            }
        }) {
            // GUI pixels to the window's, as OverlayFrame scales the fills.
            val scaleX = constraints.maxWidth.toFloat() / shown.guiWidth()
            val scaleY = constraints.maxHeight.toFloat() / shown.guiHeight()
            val lineHeight = with(LocalDensity.current) { (font.lineHeight * scaleY).toSp() }
            // The screen's own layer (the window paints the one over it): its fills, then its texts.
            Canvas(Modifier.fillMaxSize()) {
                for (fill in shown.fills.filter { it.stratum == layer }) {
                    drawRect(Color(fill.color), Offset(fill.x0 * scaleX, fill.y0 * scaleY), Size((fill.x1 - fill.x0) * scaleX, (fill.y1 - fill.y0) * scaleY))
                }
            }
            for (text in shown.texts.filter { it.stratum == layer }) {
                BasicText(
                    text.text, Modifier.offset { IntOffset((text.x * scaleX).roundToInt(), (text.y * scaleY).roundToInt()) },
                    style = TextStyle(Color(text.color), fontSize = lineHeight),
                )
            }
        }
    }

    private companion object {
        const val HEADER_HEIGHT = 32
        const val FOOTER_HEIGHT = 64
        const val BACKGROUND = 0xFF202020.toInt()
        const val BUTTON = 0xFF6F6F6F.toInt()
        const val BUTTON_INACTIVE = 0xFF3A3A3A.toInt()
        const val WHITE = 0xFFFFFFFF.toInt()
    }
}
