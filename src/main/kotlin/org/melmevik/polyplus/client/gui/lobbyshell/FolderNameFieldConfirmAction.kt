/*
 * Wraps folderNameDialogConfirm as a no-argument callback, holding both callbacks and the name
 * state until it is invoked.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.MutableState

/**
 * Reference to the folder name dialog's confirm step.
 */
internal class FolderNameFieldConfirmAction(
    private val onConfirm: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val nameDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() = folderNameDialogConfirm(onConfirm, onDismiss, nameDelegate)
}
