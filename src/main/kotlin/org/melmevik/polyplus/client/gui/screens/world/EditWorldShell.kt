/*
 * Hosts the edit-world form, keeping the edited name as Compose state seeded from the draft and
 * receiving changes through the lambda given to EditWorldContent.
 */
package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.melmevik.polyplus.client.gui.screens.ScreenShell

/** [WorldShellScreen] hosting the edit-world form from [EditWorldContent]. */
class EditWorldShell(
    shell: ScreenShell,
    private val draft: EditWorldDraft
) : WorldShellScreen(shell) {
    /**
     * Read from draft.name once, at construction, and afterwards changed only by the callback in
     * Body.
     */
    private var name by mutableStateOf(draft.name)

    override val title: String get() = "Edit world"

    override fun back() = draft.cancel()

    @Composable
    override fun Body() {
        EditWorldContent(draft, name) { name = it }
    }
}
