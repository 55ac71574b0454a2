/*
 * Shows the in-game servers page inside an in-game shell screen, backed by a LobbyShell that
 * starts on its Home page. Content wraps Body in a page viewport with popup sounds turned off, and
 * Body gives the page a callback that goes back. The lobby's servers object is opened once per
 * screen opening, ticked on each method_25393 and closed in method_25432.
 */
package org.melmevik.polyplus.client.gui.screens.servers

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import net.minecraft.class_437
import org.lwjgl.glfw.GLFW
import org.melmevik.design.ui.components.ProvidePopupSounds
import org.melmevik.polyplus.client.gui.lobbyshell.InGameServersPage
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyPage
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyShell
import org.melmevik.polyplus.client.gui.lobbysocial.PartyDialogs
import org.melmevik.polyplus.client.gui.screens.PageViewport
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellScreen

class ServersShellScreen(parent: class_437?) :
    ShellScreen(ScreenShell.InGame, parent) {

    private val lobby = LobbyShell(this, LobbyPage.Home, true)
    /**
     * Set on the first method_25426 so later calls do not reopen the servers, and cleared in
     * method_25432.
     */
    private var opened = false

    override val title: String = "Servers"

    @Composable
    override fun Body() {
        Box(Modifier.fillMaxSize()) {
            // Keyed on the screen, so the same back reference survives recomposition.
            val toPlay = remember(this@ServersShellScreen) { ::back }
            InGameServersPage(lobby, toPlay)
            // The party's prompts (leaving this world to join a server among them), as over the lobby.
            PartyDialogs()
        }
    }

    // Escape is first offered to the lobby shell; only unhandled presses fall through.
    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean =
        if (key == GLFW.GLFW_KEY_ESCAPE && lobby.escape()) true
        else super.handleKeyPressed(key, modifiers)

    override fun method_25426() {
        if (!opened) {
            opened = true
            lobby.servers.open()
        }
        super.method_25426()
    }

    override fun method_25432() {
        // Reset here so the next method_25426 opens the servers again.
        opened = false
        lobby.servers.close()
        super.method_25432()
    }

    override fun method_25393() {
        super.method_25393()
        lobby.servers.tick()
    }

    @Composable
    override fun Content() {
        ProvidePopupSounds(false) {
            PageViewport { Body() }
        }
    }
}
