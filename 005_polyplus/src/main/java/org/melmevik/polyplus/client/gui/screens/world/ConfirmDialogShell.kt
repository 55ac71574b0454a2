/*
 * Shows a yes/no dialog built from a DialogSpec, routing both its buttons and back() through
 * answer so that spec.onResult is called once.
 */
package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.runtime.Composable
import org.melmevik.polyplus.client.gui.screens.ScreenShell

/** [WorldDialogShell] hosting a yes/no dialog; only the first answer is reported. */
class ConfirmDialogShell(
    shell: ScreenShell,
    private val spec: DialogSpec
) : WorldDialogShell(shell) {
    private var answered = false

    override val title: String get() = spec.title

    override fun back() = answer(false)

    internal fun answer(result: Boolean) {
        // A later call, such as back() after a button press, returns here without reporting a
        // second result.
        if (answered) return
        answered = true
        spec.onResult(result)
    }

    @Composable
    override fun Body() {
        ConfirmDialog(spec = spec, onResult = ::answer)
    }
}
