/*
 * Shows a modal dialog that edits a saved lobby scene's label and writes the new name through
 * LobbySceneStore before closing. The local save function is shared by the Save button and the
 * text field's final callback, so both paths apply the same non-blank check. The other close paths
 * only call onDismiss and store nothing. Focus moves to the field once the dialog first composes.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.isBlank
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.DialogTitle
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.ModalDialog
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.polyplus.client.gui.SocialText
import org.melmevik.polyplus.client.gui.socialTextSecondary
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.lobby.LobbySceneEntry
import org.melmevik.polyplus.client.lobby.LobbySceneStore

// allow a saved scene to be renamed
@Composable
fun RenameSceneDialog(
  entry: LobbySceneEntry,
  onDismiss: () -> Unit,
) {
  // Seeded from entry.label only on first composition, because remember has no key; if a different
  // entry is passed later, the typed text is kept.
  val name = remember { mutableStateOf(entry.label) }
  val focusRequester = remember { FocusRequester() }

  fun save() {
    // Blank or whitespace-only names, such as "   ", do nothing and leave the dialog open. This
    // matters for the field's callback, which the Save button's enabled flag does not gate.
    if (name.value.isBlank()) return
    LobbySceneStore.rename(entry, name.value)
    onDismiss()
  }
  EscapeCloses(onDismiss)

  ModalDialog(onDismiss, 400.dp, true) {
    DialogTitle("Rename capture")

    SocialText(
      text = "Pick a name for this scene.",
      fontSize = 13.sp,
      color = socialTextSecondary,
    )

    TextField(
      name.value,
      { name.value = it },
      Modifier.height(38.dp),
      entry.label,
      null,
      32,
      false,
      true,
      true,
      true,
      14.sp,
      null,
      false,
      focusRequester,
      null,
      null,
      ::save,
    )

    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      TextButton(
        text = "Cancel",
        icon = themedIcon("assets/polyplus/mainmenu/x-close.svg"),
        modifier = Modifier
          .weight(1f)
          .height(38.dp),
        style = ButtonStyle.Secondary,
        enabled = true,
        onClick = onDismiss,
      )
      TextButton(
        text = "Save",
        icon = themedIcon("tick"),
        modifier = Modifier
          .weight(1f)
          .height(38.dp),
        style = ButtonStyle.Primary,
        enabled = name.value.isNotBlank(),
        onClick = ::save,
      )
    }

    // Keyed on Unit, so focus is requested once when the dialog enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
      // Any exception from requestFocus is discarded, so a focus failure never stops the dialog
      // from showing.
      runCatching { focusRequester.requestFocus() }
    }
  }
}
