package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

// The accounts page's small controls that no part declares, written from AccountSwitcher's calls:
// full-width filled and outlined buttons, a labelled field, the Discord row's muted text and pill.

/** The page's main action: a full-width primary button. */
@Composable
internal fun OneFilledButton(text: String, enabled: Boolean = true, onClick: () -> Unit) =
    TextButton(text, onClick, Modifier.fillMaxWidth(), style = ControlStyle.Primary, enabled = enabled)

/** A secondary full-width button (cancel and the like). */
@Composable
internal fun OneOutlinedButton(text: String, enabled: Boolean = true, onClick: () -> Unit) =
    TextButton(text, onClick, Modifier.fillMaxWidth(), style = ControlStyle.Secondary, enabled = enabled)

/** A text field with its label above it; Enter runs [onEnter]. */
@Composable
internal fun OneField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String? = null,
    singleLine: Boolean = true,
    modifier: Modifier = Modifier,
    onEnter: (() -> Unit)? = null,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = OneConfigTheme.current.textColorSecondary, style = OneConfigTheme.current.typography.small)
        TextField(value, onValueChange, Modifier.fillMaxWidth(), placeholder = placeholder, singleLine = singleLine, onEnter = onEnter)
    }
}

/** The lobby's text tones; [t2] is the secondary one. */
internal class LobbyTones(val t2: Color)

@Composable
internal fun theme() = LobbyTones(OneConfigTheme.current.textColorSecondary)

/** A small line of text in [color]. */
@Composable
internal fun LobbyText(text: String, color: Color) =
    Text(text, color = color, style = OneConfigTheme.current.typography.small, maxLines = 1)

/** A compact pill button; [destructive] draws it in the danger style. */
@Composable
internal fun LobbyPill(text: String, enabled: Boolean = true, destructive: Boolean = false, onClick: () -> Unit) =
    TextButton(text, onClick, size = ControlSize.Compact, style = if (destructive) ControlStyle.Danger else ControlStyle.Secondary, enabled = enabled)
