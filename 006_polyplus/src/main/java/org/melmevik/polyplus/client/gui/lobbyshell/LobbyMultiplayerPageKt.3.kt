@file:JvmName("LobbyMultiplayerPageKt")

package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.DialogButtons
import org.melmevik.oneconfig.api.ui.v1.components.DialogTitle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TextField

// Content of the folder name dialog: focuses the name field when opened and only offers the
// suggestions slot when there are suggestions to show.
@Composable
private fun ColumnScope.folderNameDialogContent(
    title: String,
    suggestions: List<String>,
    focus: FocusRequester,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    name: MutableState<String>,
    confirmLabel: String,
) {
    // Keyed on Unit, so focus is requested once when the dialog first composes, not again on
    // recompositions while typing.
    LaunchedEffect(Unit) { focus.requestFocus() }
    DialogTitle(title)
    TextField(
        value = name.value,
        modifier = Modifier.fillMaxWidth(),
        size = ControlSize.Large,
        fontSize = 14.sp,
        trailing = if (suggestions.isEmpty()) null else { { suggestionsRow(suggestions, name) } },
        onValueChange = { name.value = it },
        placeholder = "Folder name",
        icon = "folder",
        maxLength = 32,
        focusRequester = focus,
        onSubmit = remember(onConfirm, onDismiss) { { folderNameSubmit(onConfirm, onDismiss, name) } },
    )
    DialogButtons {
        dialogButtons(onDismiss, confirmLabel, onConfirm, name)
    }
}

// Button shown in the friends panel that turns on consent.
@Composable
private fun friendsPanelConsentButton(consenting: MutableState<Boolean>) {
    // With no keys, this lambda is built once and keeps writing to the state passed on first
    // composition.
    TextButton("Turn on", onClick = remember { { consenting.value = true } }, style = ControlStyle.Primary, size = ControlSize.Large)
}
