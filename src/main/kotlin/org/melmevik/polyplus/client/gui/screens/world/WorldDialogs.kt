/*
 * Defines two modal dialogs built from OneConfig components. ConfirmDialog reports a single yes/no
 * answer through onResult: closing the dialog or pressing the optional dismiss button gives false,
 * and confirming gives true. DirectJoinDialog keeps the typed address in local state and trims it.
 * It enables Join and submit only when the draft accepts the trimmed value, and routes both cancel
 * and dismiss to draft.cancel.
 */
package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.DialogTitle
import org.melmevik.oneconfig.api.ui.v1.components.ModalDialog
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/**
 * The dismiss button appears only when dismissLabel is non-null. A blank message leaves the body
 * empty. Danger specs give the confirm button the Danger style instead of Primary.
 */
@Composable
public fun ConfirmDialog(spec: DialogSpec, onResult: (Boolean) -> Unit) {
    val theme = OneConfigTheme.current
    ModalDialog(
        onDismiss = { onResult(false) },
        width = 440.dp,
        title = { DialogTitle(spec.title) },
        actions = {
            spec.dismissLabel?.let { TextButton(it, onClick = { onResult(false) }) }
            TextButton(spec.confirmLabel, onClick = { onResult(true) }, style = if (spec.danger) ControlStyle.Danger else ControlStyle.Primary)
        },
        content = {
            if (spec.message.isNotBlank()) {
                Text(spec.message, color = theme.textColorSecondary, style = theme.typography.body)
            }
        },
    )
}

@Composable
public fun DirectJoinDialog(draft: DirectJoinDraft) {
    // Keyed on draft, so a new draft resets the field to its lastAddress, while edits survive
    // recomposition for the same draft.
    var address by remember(draft) { mutableStateOf(draft.lastAddress) }
    // Focus is requested once, when the content first enters composition.
    val requester = remember { FocusRequester() }
    // Validation and join both use the trimmed text, so typing " host " joins "host" while the
    // field still shows the spaces.
    val target = address.trim()
    val valid = draft.isValid(target)
    val theme = OneConfigTheme.current
    ModalDialog(
        onDismiss = draft::cancel,
        width = 440.dp,
        title = { DialogTitle("Direct connect") },
        actions = {
            TextButton("Cancel", onClick = draft::cancel)
            TextButton("Join", onClick = { draft.join(target) }, style = ControlStyle.Primary, enabled = valid)
        },
        content = {
            LaunchedEffect(Unit) { requester.requestFocus() }
            val isError = target.isNotEmpty() && !valid
            TextField(
                value = address,
                onValueChange = { address = it },
                placeholder = "Server address",
                isError = isError,
                maxLength = 128,
                focusRequester = requester,
                onSubmit = { if (valid) draft.join(target) },
                modifier = Modifier.fillMaxWidth(),
            )
            if (isError) {
                // Shown only for non-empty invalid input; an empty field shows no error but still
                // leaves Join disabled.
                Text("That address doesn't look right.", color = theme.textColorSecondary, style = theme.typography.small)
            }
        },
    )
}
