package org.melmevik.polyplus.client.gui.screens.connection

import androidx.compose.runtime.Composable
import net.minecraft.client.gui.screens.GenericMessageScreen
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellScreen

/**
 * Vanilla's generic progress screen, re-plated as a card.
 */
class StatusMessageScreen(
    shell: ScreenShell,
    val vanilla: GenericMessageScreen,
) : ShellScreen(shell = shell, parent = null) {
    /**
     * This is read from the vanilla screen each time, so title changes there show up here.
     */
    override val title: String get() = vanilla.title.string

    // Escape does not close this screen.
    override val closeOnEscape: Boolean get() = false

    // Folded into the world card when a world is being prepared; a plain card otherwise.
    private val world: TerrainCard.Claim? = TerrainCard.preparing(vanilla.title)
    override val chrome: Boolean get() = false
    /**
     * The lift applies only when this screen is folded into the world card.
     */
    override val revealLift get() = world != null

    @Composable
    override fun Body() {
        // When TerrainCard.preparing gave no claim, the plain connection card with a progress
        // glyph is shown.
        val claim = world
        if (claim != null) {
            TerrainBody(claim, "Preparing the world", null)
        } else {
            ConnectionCard(
                shell = shell,
                title = title,
                content = { ProgressGlyph() },
            )
        }
    }
}
