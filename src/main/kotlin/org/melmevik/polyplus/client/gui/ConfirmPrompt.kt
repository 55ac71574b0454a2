/*
 * Holds one pending confirmation in Compose state: ask replaces any earlier one, dismiss drops it,
 * and confirm runs it.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object ConfirmPrompt {

    var pending: ConfirmRequest? by mutableStateOf(null)
        private set

    fun ask(
        title: String,
        text: String,
        confirmLabel: String,
        icon: String = "trash",
        onConfirm: () -> Unit,
    ) {
        pending = ConfirmRequest(title, text, confirmLabel, icon, onConfirm)
    }

    fun dismiss() {
        pending = null
    }

    fun confirm() {
        val request = pending ?: return
        // Cleared before the callback runs, so onConfirm can call ask again without losing its new
        // request.
        pending = null
        request.onConfirm()
    }
}
