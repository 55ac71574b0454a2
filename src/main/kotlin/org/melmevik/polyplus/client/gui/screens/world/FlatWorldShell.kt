/*
 * Puts a superflat draft inside a world shell screen: Body renders FlatWorldContent from the
 * draft, and back cancels the draft, returning to its parent.
 */
package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.runtime.Composable
import org.melmevik.polyplus.client.gui.screens.ScreenShell

internal class FlatWorldShell(
    shell: ScreenShell,
    private val draft: FlatWorldDraft,
) : WorldShellScreen(shell) {
    override val title: String
        get() = "Customize superflat"

    override fun back() {
        draft.cancel()
    }

    @Composable
    override fun Body() {
        FlatWorldContent(draft)
    }
}
