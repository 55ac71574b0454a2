package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton

/** MOTD lines drawn as Compose text, shrunk so the widest line fits the available width, stacked from the top-left. */
@Composable
private fun BoxWithConstraintsScope.MotdLines(lines: List<AnnotatedString>, style: TextStyle, measurer: TextMeasurer) {
    // Each line is measured unwrapped on one line, so its full width counts. maxOf throws on an
    // empty list, so lines must not be empty. The result is reused until lines or style change.
    val widest = remember(lines, style) { lines.maxOf { measurer.measure(it, style, softWrap = false, maxLines = 1).size.width } }
    val maxWidth = constraints.maxWidth
    // This only ever shrinks the text. For example, a widest line of 400 px in 300 px gives a font
    // size 0.75 times the original. A zero width takes the first branch, so there is no division
    // by zero.
    val fit = if (widest <= maxWidth) style else style.copy(fontSize = style.fontSize * (maxWidth.toFloat() / widest))
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        lines.forEach { line ->
            BasicText(text = line, style = fit, overflow = TextOverflow.Clip, softWrap = false, maxLines = 1)
        }
    }
}

/** Address field change in the direct connect dialog: stores the new text and clears the invalid flag. */
private fun directConnectDialogOnAddressChange(
    addressState: MutableState<String>,
    invalidState: MutableState<Boolean>,
    value: String,
) {
    addressState.value = value
    // Any edit clears the invalid flag.
    invalidState.value = false
}

/** Cancel/Connect buttons of the direct connect dialog; Connect is enabled only for a non-blank address. */
@Composable
private fun RowScope.DirectConnectButtons(
    onDismiss: () -> Unit,
    lobby: LobbyShell,
    addressState: MutableState<String>,
    invalidState: MutableState<Boolean>,
) {
    TextButton("Cancel", onDismiss, size = ControlSize.Large)
    // The click lambda is kept across recompositions while lobby and onDismiss stay the same.
    val connect = remember(lobby, onDismiss) { { directConnectClick(lobby, onDismiss, addressState, invalidState) } }
    TextButton("Connect", connect, size = ControlSize.Large, style = ControlStyle.Primary, enabled = addressState.value.isNotBlank())
}
