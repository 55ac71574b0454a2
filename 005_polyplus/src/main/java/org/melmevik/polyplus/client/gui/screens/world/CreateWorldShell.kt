/*
 * Hosts the multi-step create-world flow for a WorldDraft, holding the step index and invalid-rule
 * map as Compose state on the shell so that CreateWorldContent reads and updates them across
 * recompositions.
 */
package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import org.melmevik.polyplus.client.gui.screens.ScreenShell

/** [WorldShellScreen] hosting the create-world steps from [CreateWorldContent]. */
class CreateWorldShell(
    shell: ScreenShell,
    private val draft: WorldDraft
) : WorldShellScreen(shell) {
    /**
     * Starts at 0, and only the step callback passed in Body changes it.
     */
    private val step = mutableIntStateOf(0)

    private val invalidRules = mutableStateMapOf<String, String>()

    override val title: String get() = if (draft.recreated) "Recreate world" else "Create world"

    override fun back() = draft.cancel()

    @Composable
    override fun Body() {
        CreateWorldContent(draft, step.intValue, invalidRules) { step.intValue = it }
    }
}
