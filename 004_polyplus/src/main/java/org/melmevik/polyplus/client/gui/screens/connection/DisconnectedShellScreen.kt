/*
 * Shows a disconnect dialog for a wrapped vanilla screen, reading its parent, heading and reason
 * through the accessor and laying them out in a ConnectionCard with action buttons. A SceneHold
 * ties the screen to the shell: it is attached and detached in two lifecycle overrides, framed and
 * veiled on each render, and settled and ticked on each tick. While the hold reports kept, Body is
 * drawn inside HeldSceneFrame. Compose state for the refresh button and the rejoin flag is copied
 * on every tick from the prompt button and the P2P manager, so the buttons follow them.
 */
package org.melmevik.polyplus.client.gui.screens.connection

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_19869088
import net.minecraft.unmapped.C_43496149
import net.minecraft.unmapped.C_85125467
import net.minecraft.unmapped.C_85740840

import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellScreen
import org.melmevik.polyplus.client.launcher.SessionRefresh
import org.melmevik.polyplus.client.launcher.SessionRefreshPrompt
import org.melmevik.polyplus.client.lobby.LobbyI18n
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.lobby.LobbyServerData
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.LegacyDisconnectedScreenAccessor

/**
 * Shell version of the vanilla disconnected screen; parent, title and reason come from the
 * wrapped vanilla screen.
 */
class DisconnectedShellScreen(
    shell: ScreenShell,
    val vanilla: C_19869088,
) : ShellScreen(shell, (vanilla as LegacyDisconnectedScreenAccessor).polyplusParent()) {

    /**
     * The constructor has already cast vanilla to the accessor for the parent, so a screen without
     * the accessor fails before this line.
     */
    private val access = vanilla as LegacyDisconnectedScreenAccessor

    private val heading = access.polyplusTitle()
    /**
     * The reason is converted once here, so later changes to the vanilla reason are not shown.
     */
    private val reason = access.polyplusReason().m_42269114()

    private val prompt = SessionRefresh.createPrompt()
    /**
     * With no prompt there is no button, refreshLabel stays null, and the refresh action is never
     * shown.
     */
    private val promptButton = prompt?.let { C_85125467(0, 0, 0, it.label().m_30058393()) }

    override val title: String
        get() = heading

    override val chrome: Boolean
        get() = false

    val closeOnEscape: Boolean
        get() = false
    private val hold = SceneHold(this)

    /**
     * A target with this fixed address counts as no server, which hides both the reconnect action
     * and the server name.
     */
    private val server: LobbyServerData? = ConnectionTarget.server?.takeIf { it.ip != "127.6.6.6" }
    /** Title of the connection target, only when there is a server to reconnect to. */
    private val serverName: String? = server?.let { ConnectionTarget.title() }

    private var refreshLabel by mutableStateOf<String?>(null)
    private var refreshEnabled by mutableStateOf(false)

    /** Whether the P2P session can be rejoined; refreshed every tick. */
    private var canRejoin by mutableStateOf(P2PSessionManager.canRejoin())

    init {
        // promptButton is non-null whenever prompt is, because both come from the same value.
        // syncPrompt fills the state before the first frame.
        prompt?.attach(promptButton!!, this)
        syncPrompt()
    }

    override fun m_41805697() {
        hold.attach(shell)
        super.m_41805697()
    }

    override fun m_47002234() {
        hold.detach()
        super.m_47002234()
    }

    override fun m_93956703(mouseX: Int, mouseY: Int, tickDelta: Float) {
        // Runs on every render, but only for the Lobby shell.
        if (shell == ScreenShell.Lobby) LobbyScene.start()
        hold.frame()
        super.m_93956703(mouseX, mouseY, tickDelta)
        // Veil the whole screen over the rendered shell.
        hold.veil(f_05230747, f_07021018)
    }

    override fun m_53520780() {
        super.m_53520780()
        // Settle and tick run before syncPrompt, so the state copies the button after the tick.
        hold.settle()
        hold.tick()
        syncPrompt()
        // Re-check so the rejoin button follows the session state.
        canRejoin = P2PSessionManager.canRejoin()
    }

    private fun syncPrompt() {
        val button = promptButton ?: return
        refreshLabel = button.f_35112386
        refreshEnabled = button.f_89460239
    }
    @Composable
    override fun Content() {
        if (hold.kept) {
            HeldSceneFrame(hold) { Body() }
        } else {
            super.Content()
        }
    }

    /**
     * Disconnect dialog body.
     */
    @Composable
    override fun Body() {
        ConnectionCard(
            shell = shell,
            title = title,
            server = server,
            serverName = serverName,
            message = { ConnectionMessage(reason) },
        ) {
            refreshLabel?.let { label ->
                ConnectionAction(label, enabled = refreshEnabled, onClick = { prompt?.onPress() })
            }
            if (canRejoin) {
                ConnectionAction("Rejoin world", primary = true, onClick = { P2PSessionManager.rejoin() })
            }
            if (server != null) {
                ConnectionAction(LobbyI18n.get("polyplus.reconnect"), onClick = ::reconnect)
            }
            // The menu action is primary only when Rejoin, which is then primary itself, is not
            // offered.
            ConnectionAction(LobbyI18n.get("gui.toMenu"), primary = !canRejoin, onClick = ::leave)
        }
    }

    private fun leave() = hold.leave { ClientPlatform.setScreen(parent) }

    private fun reconnect() {
        // With no server or no parent, the click does nothing.
        val server = server ?: return
        val back = this.parent ?: return
        ClientPlatform.setScreen(C_43496149(back, Minecraft.m_20213497(), server.entry) as C_85740840)
    }
}
