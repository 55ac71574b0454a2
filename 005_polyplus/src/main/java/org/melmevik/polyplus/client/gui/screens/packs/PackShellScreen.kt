/*
 * Hosts a PackSession in the shell screen framework; the session supplies the title, takes file
 * paths through session.drop, and decides when the screen ends. Escape, back() and the Done button
 * all lead to session.commit(), and the screen goes back to its parent only once the session
 * reports closed.
 */
package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import java.nio.file.Path
import net.minecraft.class_437
import org.lwjgl.glfw.GLFW
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.TextButton
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellScreen
import org.melmevik.polyplus.client.utils.ClientPlatform

class PackShellScreen(
    shell: ScreenShell,
    parent: class_437?,
    private val session: PackSession,
) : ShellScreen(shell, parent) {
    override val title: String get() = session.title

    // escape never closes the screen directly; handleKeyPressed closes an open dialog first,
    // otherwise it commits the session through back().
    override val closeOnEscape: Boolean get() = false

    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            when {
                // An open dialog takes priority, so clearing it uses up the key without a commit,
                // and a second escape is needed to commit.
                session.dialog != null -> session.dialog = null
                else -> back()
            }
            return true
        }
        return super.handleKeyPressed(key, modifiers)
    }

    /**
     * Committing does not leave the screen by itself; the parent is restored later, once
     * session.isClosed becomes true.
     */
    override fun back() { session.commit() }

    override fun method_25393() {
        super.method_25393()
        // once the session is closed, return to the parent screen if this one is still shown
        if (session.isClosed) {
            val current = ClientPlatform.currentScreen()
            // The identity check stops a closed session from replacing some other screen that has
            // since been shown.
            if (current === this) ClientPlatform.setScreen(parent)
        }
    }

    override fun method_29638(files: List<Path>) {
        session.drop(files)
    }

    @Composable
    override fun Body() {
        // Keyed on session, so PackDrops holds this session as active only while Body is composed,
        // and a new session registers again.
        DisposableEffect(session) {
            PackDrops.setActive(session)
            onDispose { PackDrops.clear(session) }
        }
        PackBody(
            session = session,
            footer = { hasSelection ->
                TextButton(
                    text = "Done",
                    onClick = session::commit,
                    style = ControlStyle.Primary,
                    enabled = hasSelection,
                )
            },
        )
    }
}
