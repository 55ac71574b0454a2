package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import org.melmevik.polyplus.client.gui.lobbyshell.popup

private val PartyCardWidth = 0.dp

/**
 * The party pop-up card: head + heading/caption, then an optional warning line and a
 * `[cancel | action]` button row.
 */
@Composable
fun PartyCard(
    player: String,
    heading: String,
    caption: String,
    dismissLabel: String,
    onDismiss: () -> Unit,
    acceptLabel: String,
    onAccept: () -> Unit,
    modifier: Modifier = Modifier,
    /** Shows [caption] above the heading instead of below. */
    captionFirst: Boolean = false,
    acceptEnabled: Boolean = true,
    /** Gates the cancel button too. */
    dismissEnabled: Boolean = true,
    /** An optional warning line between the header and the buttons. */
    warning: String? = null,
) {
    Column(
        modifier = modifier
            .width(PartyCardWidth)
            .popup()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The head size and its shape both use 34.dp; change them together.
            PlayerHead(seedOf(player), 34.dp, Modifier, shape = headShape(34.dp))
            // The weight gives the text column only the width left after the head, so long names
            // are cut off with an ellipsis instead of pushing the row wider.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The caption is drawn exactly once: here when captionFirst is true, or after the
                // heading otherwise.
                if (captionFirst) Text(caption, color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
                Text(heading, style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
                if (!captionFirst) Text(caption, color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
            }
        }
        // A null warning adds no child, so no extra 10.dp gap appears between the header and the
        // buttons.
        if (warning != null) Text(warning, color = socialDangerText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        // [cancel | action] as one row; each button takes an equal share of the width.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The cancel button is enabled or disabled on its own, separate from acceptEnabled.
            TextButton(dismissLabel, onDismiss, Modifier.weight(1f), style = ControlStyle.Secondary, size = ControlSize.Large, enabled = dismissEnabled)
            // Only the accept button carries an icon.
            TextButton(acceptLabel, "assets/polyplus/mainmenu/log-in-04.svg", onAccept, Modifier.weight(1f), style = ControlStyle.Primary, size = ControlSize.Large, enabled = acceptEnabled)
        }
    }
}
