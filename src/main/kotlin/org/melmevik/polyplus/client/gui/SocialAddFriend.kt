/*
 * Shows a dialog where the player types a name or UUID. Sending closes the dialog first, then
 * resolves the text to a UUID on the client scope and sends a friend request through
 * FriendsRepository. Lookup failures and unknown names go to SocialErrors; a sent request goes to
 * SocialNotices.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import java.util.UUID
import kotlinx.coroutines.launch
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.DialogButtonLayout
import org.melmevik.oneconfig.api.ui.v1.components.ModalDialog
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.MojangSkinService
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.SocialErrors

/**
 * The social page's Add friend dialog: the player types a Minecraft name (or a UUID); Send closes it
 * and sends that player a friend request, once the name is found.
 */
@Composable
fun AddFriendDialog(onDismiss: () -> Unit) {
    var name by remember { mutableStateOf("") }
    // The text is trimmed before use, so "  Steve " is looked up as "Steve"; the request runs on
    // its own coroutine after the dialog is dismissed.
    val send = {
        val typed = name.trim()
        onDismiss()
        sendFriendRequest(typed)
    }
    ModalDialog(
        onDismissRequest = onDismiss,
        title = {},
        buttons = {
            TextButton("Cancel", "assets/polyplus/mainmenu/x-close.svg", onDismiss, Modifier.weight(1f), size = ControlSize.Large)
            TextButton("Send request", "assets/polyplus/mainmenu/user-plus-01.svg", send,
                Modifier.weight(1f), enabled = name.isNotBlank(), style = ControlStyle.Primary, size = ControlSize.Large)
        },
        buttonLayout = DialogButtonLayout.Fill,
    ) {
        // A maxLength of 36 fits a hyphenated UUID's 36 characters. Like the button, Enter sends
        // only non-blank text.
        TextField(value = name, onValueChange = remember { { name = it } }, placeholder = "Minecraft username",
            leadingIcon = "assets/polyplus/mainmenu/user-plus-01.svg", size = ControlSize.Large, maxLength = 36, textSize = 14.sp,
            onSubmit = { if (name.isNotBlank()) send() })
    }
}

/** Names the player by UUID (as the social routes do), looking a typed name up with Mojang first. */
private fun sendFriendRequest(typed: String) {
    PolyPlusClient.SCOPE.launch {
        // Text that parses as a UUID is used as is; otherwise the name is looked up, and a failed
        // lookup reports the error and ends the coroutine.
        val id = runCatching { UUID.fromString(typed) }.getOrNull() ?: MojangSkinService.uuidForName(typed).getOrElse {
            SocialErrors.emit("Couldn't look up $typed", it)
            return@launch
        }
        // A lookup that succeeds can still yield null, which is reported as no player having that
        // name.
        if (id == null) SocialErrors.emit("No player is named $typed")
        else FriendsRepository.sendRequest(id.toString()) { SocialNotices.emit("Friend request sent to $typed") }
    }
}
