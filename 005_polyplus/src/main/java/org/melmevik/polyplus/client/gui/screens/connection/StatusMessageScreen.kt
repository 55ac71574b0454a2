/*
 * Shows a vanilla status screen inside the shell without chrome or escape-to-close, picking the
 * body from its title: a terrain card while the world is being prepared, otherwise a connection
 * card with a full-width progress bar.
 */
package org.melmevik.polyplus.client.gui.screens.connection

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import net.minecraft.class_424
import org.melmevik.design.ui.components.ProgressBar
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellScreen

class StatusMessageScreen(
    shell: ScreenShell,
    val vanilla: class_424,
) : ShellScreen(shell, null) {

    /**
     * Read on every access, so the shown title follows any change to the vanilla screen's title.
     */
    override val title: String get() = vanilla.method_25440().string
    override val chrome: Boolean get() = false
    override val closeOnEscape: Boolean get() = false

    /** Terrain claim while the world is being prepared, or null for a plain status message. */
    private val world = TerrainCard.preparing(vanilla.method_25440())
    override val revealLift: Boolean get() = world != null

    @Composable
    override fun Body() {
        // The progress-bar card is used only when the title gave no terrain claim.
        world?.let { TerrainBody(it, "Preparing the world", null) } ?: ConnectionCard(shell = shell, title = title, content = {
            ProgressBar(null, Modifier.fillMaxWidth())
        })
    }
}
