package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.DialogButtons
import org.melmevik.oneconfig.api.ui.v1.components.DialogTitle
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.serveredit.ServerPreviewCard
import org.melmevik.polyplus.client.gui.serveredit.ServerStatusProbe

// Height of the server preview card in the direct connect dialog.
private val DirectPreviewHeight = 200.dp

/**
 * The caller owns address and invalid, and the submit action and buttons share them.
 */
@Composable
private fun ColumnScope.directConnectDialogContent(
    focus: FocusRequester,
    lobby: LobbyShell,
    onDismiss: () -> Unit,
    target: String,
    valid: Boolean,
    probe: ServerStatusProbe,
    address: MutableState<String>,
    invalid: MutableState<Boolean>,
) {
    // Keyed on Unit, so focus is requested once when the dialog first appears, not on every
    // recomposition; the effect runs after composition, when the field below already holds this
    // requester.
    LaunchedEffect(Unit) { focus.requestFocus() }
    DialogTitle("Direct connect")
    // Any edit clears the invalid flag, so the error stays hidden until the next failed submit.
    TextField(
        value = address.value,
        onValueChange = {
            address.value = it
            invalid.value = false
        },
        modifier = Modifier.fillMaxWidth(),
        placeholder = "Server address",
        isError = invalid.value,
        size = ControlSize.Large,
        icon = "assets/polyplus/mainmenu/globe-01.svg",
        maxLength = 255,
        fontSize = 14.sp,
        focusRequester = focus,
        onSubmit = directConnectSubmitAction(lobby, onDismiss, address, invalid),
    )
    if (invalid.value) {
        Text(
            text = "Invalid address",
            color = socialDangerText,
            style = OneConfigTheme.current.typography.small,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
    // Show the placeholder text until an address has been typed.
    ServerPreviewCard(
        target.ifEmpty { "Server address" },
        valid,
        probe,
        Modifier.fillMaxWidth().height(DirectPreviewHeight),
    )
    // Gets the same address and invalid state as onSubmit, so Enter and the buttons act alike.
    DialogButtons { directConnectButtons(onDismiss, lobby, address, invalid, this) }
}
