package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.polyplus.client.gui.lobbyshell.PanelHint

// This file shows part of the class AccountSwitcherKt. It holds the offline account page's
// content and submit handling.

/**
 * Adds the typed offline name. The field's submit action and the button share it, so both
 * apply the same check.
 */
private fun offlineSubmit(
    valid: Boolean,
    idle: Boolean,
    trimmed: String,
    actions: AccountActions,
    submittedState: MutableState<String>,
) {
    var submitted by submittedState
    // The field's done action fires even while the button is disabled, so the check is repeated
    // here.
    if (valid && idle) {
        // Recording the name means actions.error is shown only while the field still holds this
        // same name.
        submitted = trimmed
        actions.addOffline(trimmed)
    }
}

/** Column content of the offline page: hint, name field, error hint, add button and busy line. */
@Composable
private fun ColumnScope.offlinePage(
    trimmed: String,
    valid: Boolean,
    idle: Boolean,
    submit: () -> Unit,
    actions: AccountActions,
    validChars: Boolean,
    usernameState: MutableState<String>,
    submittedState: MutableState<String>,
) {
    var username by usernameState
    val submitted by submittedState
    PanelHint("Offline accounts can join singleplayer worlds and offline servers.")
    // maxLength caps input at 16, so only the minimum length needs a hint.
    TextField(
        value = username,
        onValueChange = { username = it },
        modifier = Modifier.fillMaxWidth(),
        label = "Username",
        enabled = idle,
        isError = trimmed.isNotEmpty() && !valid,
        leadingIcon = "assets/polyplus/mainmenu/user-01.svg",
        maxLength = 16,
        onDone = submit,
    )
    (actions.error?.takeIf { submitted == trimmed } ?: when {
        // Reached when no add error matches the current name. An empty field shows nothing, and
        // characters are checked before length, so "a-" gets the character hint.
        trimmed.isEmpty() -> null
        !validChars -> "Only letters, digits and underscores"
        trimmed.length < 3 -> "At least 3 characters"
        else -> null
    })?.let { DangerText(it) }
    TextButton(
        text = "Add account",
        onClick = submit,
        modifier = Modifier.fillMaxWidth(),
        style = ControlStyle.Primary,
        enabled = valid && idle,
        leadingIcon = "assets/polyplus/mainmenu/plus.svg",
    )
    actions.busy?.let { BusyLine(it) }
}
