/*
 * Hosts world creation inside a screen shell. The current step number and a map of rule entries
 * are held as Compose state in the shell and passed to CreateWorldContent on each composition.
 * Going back cancels the draft, and the title depends on whether the draft is recreated.
 */
package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.melmevik.polyplus.client.gui.screens.ScreenShell

class CreateWorldShell(shell: ScreenShell, private val draft: WorldDraft) : WorldShellScreen(shell) {
    /**
     * Starts at step 0. It changes only through the callback handed to CreateWorldContent.
     */
    private val step: MutableIntState = mutableIntStateOf(0)

    /**
     * The entries are kept in the shell rather than the composable, so they last as long as this
     * screen object.
     */
    private val invalidRules: SnapshotStateMap<String, String> = mutableStateMapOf()

    override val title: String
        get() = if (draft.recreated) "Recreate world" else "Create world"

    override fun back() {
        draft.cancel()
    }

    @Composable
    override fun Body() {
        // The lambda writes the step CreateWorldContent reports, which recomposes the body.
        CreateWorldContent(draft, step.intValue, invalidRules) { step.intValue = it }
    }

}
