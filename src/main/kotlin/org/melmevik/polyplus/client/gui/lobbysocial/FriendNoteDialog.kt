package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.DialogButtonLayout
import org.melmevik.oneconfig.api.ui.v1.components.ModalDialog
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.polyplus.client.social.FriendNotes

/** The social window's note editor (SocialDialog.NoteEdit): the player's own note on [person]; Save keeps it, a blank note is removed. */
@Composable
fun NoteEditDialog(person: SocialPerson, onDismiss: () -> Unit) {
    var note by remember(person.id) { mutableStateOf(FriendNotes[person.id].orEmpty()) }
    val save = {
        FriendNotes[person.id] = note
        onDismiss()
    }
    ModalDialog(
        onDismissRequest = onDismiss,
        title = {},
        buttons = {
            TextButton("Cancel", "assets/polyplus/mainmenu/x-close.svg", onDismiss, Modifier.weight(1f), size = ControlSize.Large)
            TextButton("Save note", "assets/polyplus/mainmenu/edit-02.svg", save, Modifier.weight(1f), style = ControlStyle.Primary, size = ControlSize.Large)
        },
        buttonLayout = DialogButtonLayout.Fill,
    ) {
        TextField(value = note, onValueChange = remember { { note = it } }, placeholder = "A note on ${person.name}, for you only",
            leadingIcon = "assets/polyplus/mainmenu/edit-02.svg", size = ControlSize.Large, maxLength = 120, textSize = 14.sp,
            onSubmit = { save() })
    }
}
