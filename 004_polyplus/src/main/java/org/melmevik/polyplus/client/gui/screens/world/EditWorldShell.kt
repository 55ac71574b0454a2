/*
 * Wraps an EditWorldDraft in a WorldShellScreen. Back goes through draft.cancel, and the body
 * hands the draft plus a locally edited name to EditWorldContent.
 */
package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import org.melmevik.polyplus.client.gui.screens.ScreenShell

class EditWorldShell(
    shell: ScreenShell,
    private val draft: EditWorldDraft,
) : WorldShellScreen(shell) {
    override val title: String get() = "Edit world"

    /**
     * This is Compose state seeded once from draft.name. Edits change this field and recompose
     * Body, but they never write back to draft.name.
     */
    private var name by mutableStateOf(draft.name)

    override fun back() = draft.cancel()

    @Composable
    override fun Body() {
        // Keying on this keeps the same lambda across recompositions.
        val onNameChange = remember(this) { { n: String -> name = n } }
        EditWorldContent(draft, name, onNameChange)
    }
}
