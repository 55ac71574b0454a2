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

@Composable
fun MotdText(entry: ServerEntry, revision: Int, modifier: Modifier = Modifier, reserve: Boolean = false) {
  // The entry's revision is read here during composition so the row recomposes when it changes.
  val data = entry.data
  ServerRevisions.of(entry.data)
  // LAN entries, failed pings and pings still in flight show no MOTD at all.
  val motd = if (entry.kind == ServerKind.LAN || LobbyServers.failed(data) || data.state() == ServerData.State.PINGING) null else data.motd
  MotdLines(motd, modifier, reserve)
}

fun serverMeta(data: ServerData): String {
  // INCOMPATIBLE servers still replied to the ping, so their player count and ping are shown.
  val answered = data.state() == ServerData.State.SUCCESSFUL || data.state() == ServerData.State.INCOMPATIBLE
  return when {
    data.isLan -> "Local network"
    LobbyServers.failed(data) -> "Offline"
    // For example, 12345 players and a 42 ms ping give "12,345 online · 42 ms"; without player
    // data only the ping is shown.
    answered -> listOfNotNull(data.players?.let { "%,d online".format(it.online()) }, "${data.ping} ms").joinToString(" · ")
    else -> "Checking status..."
  }
}

/** Renders a server MOTD as at most two lines; [reserve] pads it to two so rows keep their height. */
@Composable
fun MotdLines(motd: Component?, modifier: Modifier = Modifier, reserve: Boolean = false) {
  val theme = OneConfigTheme.current
  val base = theme.mutedText
  val surface = theme.popupBackground.compositeOver(theme.pageSurface)
  // Reparsed only when the MOTD or the theme colors change.
  val parsed = remember(motd, base, surface) { motdLines(motd, base, surface) }
  // motdLines returns at most two lines, so the padding count is never negative; a null MOTD with
  // reserve becomes two blank lines.
  val lines = if (reserve) parsed + List(2 - parsed.size) { AnnotatedString("") } else parsed
  if (lines.isEmpty()) return
  val style = TextStyle(base, fontSize = MOTD_SIZE, fontFamily = theme.fontFamily, lineHeight = MOTD_LINE_HEIGHT, lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None))
  val measurer = rememberTextMeasurer()
  BoxWithConstraints(modifier.fillMaxWidth()) {
    val maxLinePx = with(LocalDensity.current) { maxWidth.toPx() }
    // If any line is wider than the row, the whole MOTD is hidden rather than clipped.
    if (lines.none { measurer.measure(it, style, maxLines = 1, softWrap = false, constraints = Constraints(maxWidth = maxLinePx.toInt())).didOverflowWidth })
      Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(0.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        for (line in lines)
          BasicText(line, style = style, modifier = Modifier.fillMaxWidth(), overflow = TextOverflow.Clip, maxLines = 1, softWrap = false)
      }
  }
}

private val MOTD_SIZE = 10.5.sp
private val MOTD_LINE_HEIGHT = 12.sp

/** Splits [component] at 271 font pixels into at most two lines, keeping its colors and styles. */
fun motdLines(
  component: Component?,
  fallback: Color,
  surface: Color,
): List<AnnotatedString> {
  if (component == null) return emptyList()
  // take(2) caps the list, which MotdLines relies on when padding to two lines.
  return Minecraft.getInstance().font.split(component, 271).take(2).map { line ->
    val builder = MotdLineBuilder(fallback, surface)
    line.accept { _, style, codePoint ->
      builder.add(style.color?.value, style.isBold, style.isItalic, style.isUnderlined, style.isStrikethrough, codePoint)
      true
    }
    builder.build()
  }
}

/** Direct connect dialog: Enter joins, Escape cancels. */
@Composable
private fun DirectConnectDialog(
  lobby: LobbyShell,
  onDismiss: () -> Unit,
) {
  var address by remember { mutableStateOf("") }
  var invalid by remember { mutableStateOf(false) }
  val focus = remember { FocusRequester() }
  // A probe of its own for the typed address, so its status shows under the field.
  val probe = remember { ServerStatusProbe(Minecraft.getInstance(), null) }
  // Surrounding whitespace is dropped before validating, probing and joining, so all three see the
  // same address.
  val target = address.trim()
  val valid = ServerAddress.isValidAddress(target)
  DriveServerProbe(probe, target, valid)
  ModalDialog(onDismiss, width = 440.dp, dismissOnClickOutside = true) {
    val bindings = OneConfigTheme.current

    Text("Direct Connect", style = OneConfigTheme.current.text.semibold.lg)

    // Keyed on Unit, so focus is requested only once, when the dialog first opens.
    androidx.compose.runtime.LaunchedEffect(Unit) { focus.requestFocus() }

    fun join() {
      // The error stays visible until the next edit, because onValueChange clears it.
      if (!valid) { invalid = true; return }

      // The address is recorded before the join starts.
      lobby.servers.addDirect(target)
      serverBrowser().join(ServerData("", target, ServerData.Type.OTHER), isVisible = false)
      SystemSounds.select()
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
    // Priority: the validation error, then the hint for an empty field, then the probe's MOTD or
    // status.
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
      // This empty weighted row pushes the join button to the right edge.
      Row(Modifier.weight(1f)) {}; Button(
        SystemSounds.Cue.ENTER,
        TextCaps.Upper,
        variant = ButtonVariant.Primary
      ) { join() }
    }
  }
}
