/*
 * Hosts DirectJoinDialog for a draft inside a world dialog shell. Going back cancels the draft,
 * and the title is fixed.
 */
package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.runtime.Composable
import org.melmevik.polyplus.client.gui.screens.ScreenShell

class DirectJoinShell(shell: ScreenShell, private val draft: DirectJoinDraft) : WorldDialogShell(shell) {
    override val title: String
        get() = "Direct connect"

    override fun back() {
        draft.cancel()
    }

    @Composable
    override fun Body() {
        DirectJoinDialog(draft)
    }
}
