package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.MutableState

/**
 * Reference to the folder name dialog's confirm step.
 */
internal class FolderNameButtonConfirmAction(
    private val onConfirm: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val nameDelegate: MutableState<String>,
) : () -> Unit {
    /**
     * Same call as FolderNameFieldConfirmAction; the state goes in, not its current text.
     */
    override fun invoke() = folderNameDialogConfirm(onConfirm, onDismiss, nameDelegate)
}
