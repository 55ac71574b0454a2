/*
 * Shows the direct-connect dialog for a DirectJoinDraft, where the dialog content does the work
 * and back() only cancels the draft.
 */
package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.runtime.Composable
import org.melmevik.polyplus.client.gui.screens.ScreenShell

/** [WorldDialogShell] hosting the direct-connect dialog from [DirectJoinDialog]. */
class DirectJoinShell(shell: ScreenShell, private val draft: DirectJoinDraft) :
    WorldDialogShell(shell) {

    override val title: String get() = "Direct connect"

    override fun back() = draft.cancel()

    @Composable
    override fun Body() = DirectJoinDialog(draft)
}
