package org.melmevik.polyplus.client.gui.screens.connection

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import net.minecraft.unmapped.C_43496149
import net.minecraft.unmapped.C_69136080
import net.minecraft.unmapped.C_88014908

import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellScreen
import org.melmevik.polyplus.client.lobby.LobbyCommonComponents
import org.melmevik.polyplus.client.lobby.LobbyI18n
import org.melmevik.polyplus.client.lobby.LobbyServerData
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.LegacyConnectScreenAccessor

/**
 * The shell version of vanilla's connect screen, showing the join progress.
 * Once the connection reports the terrain state, the hold keeps the world
 * scene until the screen leaves.
 */
internal class ConnectingScreen(
    shell: ScreenShell,
    val vanilla: C_43496149,
) : ShellScreen(shell, (vanilla as LegacyConnectScreenAccessor).polyplusParent()) {
    /**
     * The constructor makes the same cast, so a vanilla screen without the accessor fails at
     * construction.
     */
    private val access = vanilla as LegacyConnectScreenAccessor
    private val hold = SceneHold(this)

    /**
     * Target fields are read once here; a later note to ConnectionTarget does not change this
     * screen.
     */
    private val server: LobbyServerData? = ConnectionTarget.server
    private val heading: String = ConnectionTarget.title() ?: "Joining server"
    private val address: String? = ConnectionTarget.subtitle()

    override val title: String get() = heading

    val closeOnEscape: Boolean get() = false

    override val chrome: Boolean get() = false

    /**
     * Step index for ConnectionSteps out of 4: 0 with no connection yet, 1 authorizing, 2
     * downloading terrain.
     */
    private var step by mutableStateOf(0)
    private var label by mutableStateOf(LobbyI18n.get("connect.connecting"))

    // Set for good once the connection reports the terrain state.
    private var landing by mutableStateOf(false)

    /**
     * Reads the status now so the first frame already shows the current step.
     */
    init {
        readStatus()
    }

    override fun m_41805697() {
        hold.attach(shell)
        super.m_41805697()
    }

    override fun m_47002234() {
        hold.detach()
        super.m_47002234()
    }

    override fun m_53520780() {
        super.m_53520780()
        // While leaving, only the hold is settled; the connection is no longer read.
        if (hold.leaving) {
            hold.settle()
            return
        }
        // Vanilla's tick runs first, then the hold's, so readStatus sees the connection as this
        // tick left it.
        vanilla.m_53520780()
        hold.tick()
        readStatus()
    }

    override fun m_93956703(mouseX: Int, mouseY: Int, tickDelta: Float) {
        // The hold drives the scene each frame and veils the screen afterwards.
        hold.frame()
        super.m_93956703(mouseX, mouseY, tickDelta)
        hold.veil(f_05230747, f_07021018)
    }

    private fun readStatus() {
        val connection = access.polyplusConnection()
        if (connection == null) {
            show(0, LobbyI18n.get("connect.connecting"))
            return
        }
        if (connection.m_00769931() is C_88014908) {
            landing = true
            show(2, LobbyI18n.get("multiplayer.downloadingTerrain"))
        } else {
            show(1, LobbyI18n.get("connect.authorizing"))
        }
    }

    private fun show(next: Int, text: String) {
        step = next
        label = text
    }

    private fun cancel() {
        if (hold.leaving) return // an in-flight leave is already finishing this
        // Aborted is flagged before the connection is closed; with no connection only the flag is
        // set and the leave still runs.
        access.polyplusSetAborted(true)
        access.polyplusConnection()?.m_13595665(C_69136080("Aborted"))
        // The parent screen is set through the hold's leave callback rather than directly.
        hold.leave { ClientPlatform.setScreen(parent) }
    }

    @Composable
    override fun Content() {
        // While the hold keeps the scene, the card is drawn inside the held frame.
        if (hold.kept) {
            HeldSceneFrame(hold, landing) { Body() }
        } else {
            super.Content()
        }
    }

    @Composable
    override fun Body() {
        ConnectionCard(
            shell = shell,
            title = heading,
            server = server,
            subtitle = address,
            content = {
                ConnectionSteps(label, step, 4)
            },
            footer = {
                ConnectionAction(LobbyCommonComponents.GUI_CANCEL.m_30058393(), onClick = ::cancel)
            },
        )
    }

    // The terrain card claim for this screen.
    internal fun terrainClaim() = TerrainCard.Claim(
        shell = shell,
        title = heading,
        subtitle = address,
        server = server,
        hideAddress = true,
    )
}
