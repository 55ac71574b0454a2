package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import java.nio.file.Path
import net.minecraft.client.gui.screens.Screen
import org.lwjgl.glfw.GLFW
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellScreen
import org.melmevik.polyplus.client.utils.ClientPlatform

/** The pack manager as a ShellScreen, with PackBody as the pane and a Done button that commits the session.
 * Esc closes an open dialog first, otherwise it commits. */
class PackShellScreen(shell: ScreenShell, parent: Screen?, private val session: PackSession) :
    ShellScreen(shell, parent) {
    override val title: String get() = session.title

    // the key backs out (handleKeyPressed below), never bare-closes.
    override val closeOnEscape: Boolean get() = false

    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean {
        if (key != GLFW.GLFW_KEY_ESCAPE) return super.handleKeyPressed(key, modifiers)
        // With a dialog open, Esc only dismisses it; a second Esc then commits through back(), the
        // same as Done.
        if (session.dialog != null) session.dialog = null else back()
        return true
    }

    // Done: commit (the close is the isClosed check in tick).
    override fun back() {
        session.commit()
    }

    // Return to the parent once the session has closed.
    override fun tick() {
        super.tick()
        // The currentScreen check stops the parent from replacing a screen that was opened over
        // this one after the session closed.
        if (session.isClosed && ClientPlatform.currentScreen() == this) ClientPlatform.setScreen(parent)
    }

    // OS drop onto the shell -> handed to the session.
    override fun onFilesDrop(files: List<Path>) = session.drop(files)

    @Composable
    override fun Body() {
        // Keyed on session, so OS drops go to this session only while the body is composed, and
        // the registration is cleared when it leaves or the session changes.
        DisposableEffect(session) {
            PackDrops.active = session; onDispose { PackDrops.active = null }
        }
        // Done stays disabled until something is selected; remember keeps one commit reference
        // across recompositions.
        PackBody(session) { hasSelection ->
            TextButton(
                "Done", action = remember(session) { session::commit },
                style = ControlStyle.Primary, enabled = hasSelection
            )
        }
    }
}
