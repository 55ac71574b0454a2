/*
 * Wraps a DialogSpec as a world dialog screen. Both the back action and the dialog's own answers
 * go through one guarded path, so the spec's callback fires at most once.
 */
package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.runtime.Composable
import org.melmevik.polyplus.client.gui.screens.ScreenShell

class ConfirmDialogShell(shell: ScreenShell, private val spec: DialogSpec) : WorldDialogShell(shell) {
    /**
     * Set on the first answer. Later answers, from back or from the dialog, are then ignored.
     */
    private var answered = false

    override val title: String
        get() = spec.title

    override fun back() {
        answer(false)
    }

    private fun answer(result: Boolean) {
        if (answered) return
        answered = true
        spec.onResult(result)
    }

    @Composable
    override fun Body() {
        ConfirmDialog(spec, ::answer)
    }
}
