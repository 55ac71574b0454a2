package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import net.minecraft.unmapped.C_85740840
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellScreen
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * The card screen of the pack editor. Its body is the shared [PackBody] list with a Done button
 * under it, which commits the working list. Going back commits too.
 */
internal class PackShellScreen(
    shell: ScreenShell,
    parent: C_85740840?,
    val session: PackSession,
) : ShellScreen(shell, parent) {

    override val title: String get() = session.title

    /** Escape routes through [handleKeyPressed] so it first closes an open confirmation. */
    override val closeOnEscape: Boolean get() = false

    // Escape closes an open dialog first, otherwise it backs out of the screen.
    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean {
        // Every other key keeps the default handling.
        if (key != 41) return super.handleKeyPressed(key, modifiers)
        // With a dialog open, the key only dismisses it and the screen stays.
        if (session.dialog != null) session.dialog = null else back()
        return true
    }

    /** Backing out commits the working list. */
    override fun back() = session.commit()

    override fun m_53520780() {
        super.m_53520780()
        // Leave for the parent once the session closes, but only while this screen is still
        // current, so a screen opened over it is not replaced.
        if (session.isClosed && ClientPlatform.currentScreen() === this) ClientPlatform.setScreen(parent)
    }

    @Composable
    override fun Body() {
        DisposableEffect(session) {
            PackDrops.active = session
            // Clear only our own registration, so a newer session's registration survives this
            // disposal.
            onDispose { if (PackDrops.active === session) PackDrops.active = null }
        }
        // Done is enabled only when the body reports the list as available.
        PackBody(session) { available ->
            TextButton("Done", onClick = session::commit, style = ControlStyle.Primary, enabled = available)
        }
    }
}
