/*
 * Shows a modal dialog where the user types a server address and joins it directly. The typed text
 * is trimmed and checked with ServerAddress.isValidAddress on each recomposition, and both the
 * trimmed address and the validity flag are handed to DriveServerProbe along with a status probe
 * owned by this dialog. Enter or the primary button calls join, which only flags an error when the
 * address is invalid. A valid address is recorded with the lobby, joined through serverBrowser,
 * and then the dialog closes; Escape, the cancel button or a click outside closes it without
 * joining.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.resolver.ServerAddress
import net.minecraft.network.chat.Component
import org.melmevik.oneconfig.api.ui.v1.components.ModalDialog
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.serveredit.DriveServerProbe
import org.melmevik.polyplus.client.gui.serveredit.ServerStatusProbe

/** Direct connect dialog: Enter joins, Escape cancels. */
@Composable
private fun DirectConnectDialog(
  lobby: LobbyShell,
  onDismiss: () -> Unit,
) {
  // Keeps the raw typed text; trimming happens only where it is read, so the field shows exactly
  // what was entered.
  var address by remember { mutableStateOf("") }
  // Set only by a rejected join and cleared on the next keystroke, so the error stays visible
  // until the user edits.
  var invalid by remember { mutableStateOf(false) }
  val focus = remember { FocusRequester() }
  // A probe of its own for the typed address, so its status shows under the field.
  val probe = remember { ServerStatusProbe(Minecraft.getInstance(), null) }
  val target = address.trim()
  val valid = ServerAddress.isValidAddress(target)
  DriveServerProbe(probe, target, valid)
  ModalDialog(onDismiss, width = 440.dp, dismissOnClickOutside = true) {
    val bindings = OneConfigTheme.current

    Text("Direct Connect", style = OneConfigTheme.current.text.semibold.lg)

    // Keyed on Unit, so it runs once when the dialog enters composition and puts the cursor in the
    // field right away.
    androidx.compose.runtime.LaunchedEffect(Unit) { focus.requestFocus() }

    fun join() {
      // Returning early keeps the dialog open, so the user can correct the address.
      if (!valid) { invalid = true; return }

      // The address is added to the lobby's servers before the join is started.
      lobby.servers.addDirect(target)
      serverBrowser().join(ServerData("", target, ServerData.Type.OTHER), isVisible = false)
      SystemSounds.select()
      // Closing comes last, after the join has been handed off and the sound has played.
      onDismiss()
    }

    DialogField(
      value = address,
      onValueChange = {
        address = it; invalid = false
      },
      placeholder = "play.example.net or 10.0.0.2:25565",
      modifier = Modifier.fillMaxWidth().focusRequester(focus).onEnter { join() }.onEscape { SystemSounds.escape(); onDismiss() },
      maxLines = 1,
      onEnter = { join() },
      onEscape = { SystemSounds.escape(); onDismiss() },
      accent = if (invalid) bindings.danger else null,
    )
    // An error shows first if the address is invalid, then a hint if the field is empty, and
    // otherwise the probe's MOTD. When there is no MOTD it falls back to serverMeta, cut to one
    // line with an ellipsis.
    if (invalid) Text("Enter a host, optionally with a port.", style = bindings.text.regular.sm, color = bindings.danger)
      else if (target.isEmpty()) Text(
      "Press Enter to Join",
      style = bindings.text.regular.sm,
      color = bindings.textSecondary
    ) else Text(
      probe.displayMotd ?: serverMeta(probe.into),
      style = bindings.text.regular.sm,
      color = bindings.textSecondary,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis
    )

    Row(Modifier.fillMaxWidth()) {
      Button(SystemSounds.Cue.ESCAPE, TextCaps.Upper) { onDismiss() };
      // This empty weighted Row takes all leftover width, which pushes the cancel button to the
      // left and the join button to the right edge.
      Row(Modifier.weight(1f)) {}; Button(
        SystemSounds.Cue.ENTER,
        TextCaps.Upper,
        variant = ButtonVariant.Primary
      ) { join() }
    }
  }
}
