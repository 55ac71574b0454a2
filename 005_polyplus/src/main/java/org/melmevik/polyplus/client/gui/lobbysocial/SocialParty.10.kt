/*
 * Renders a fixed-width popup card about one player, with the player's head beside a heading and
 * caption, an optional warning line, and a row of dismiss and accept buttons. All text and enabled
 * flags come from the caller, and taps go back only through onDismiss and onAccept, so the card
 * holds no state of its own.
 */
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
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import org.melmevik.polyplus.client.gui.lobbyshell.popup

/**
 * Every card has this same width, so text that is too long is cut with an ellipsis instead of
 * widening the popup.
 */
private val PartyCardWidth = 220.dp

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
    captionFirst: Boolean = false,
    acceptEnabled: Boolean = true,
    dismissEnabled: Boolean = true,
    warning: String? = null,
) {
    // The caller's modifier comes first, then the fixed width, popup() and 12 dp padding in that
    // order, and the children are spaced 10 dp apart.
    Column(
        modifier.width(PartyCardWidth).popup().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The same 34 dp is passed to both the head and headShape, so the shape is built for
            // the size the head is drawn at.
            PlayerHead(
                uuid = player.seedOf(),
                size = 34.dp,
                modifier = Modifier,
                shape = headShape(34.dp),
            )
            // The caption goes either above or below the heading.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Only one of the two caption Texts is drawn. With captionFirst true the order is
                // caption then heading, and with the default false it is heading then caption.
                if (captionFirst) Text(caption, style = PolyTheme.current.typography.small, color = PolyTheme.current.mutedText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(heading, style = PolyTheme.current.typography.body.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (!captionFirst) Text(caption, style = PolyTheme.current.typography.small, color = PolyTheme.current.mutedText, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }

        // When warning is null nothing is added here, so the button row sits one 10 dp gap below
        // the header.
        if (warning != null) {
            Text(warning, style = PolyTheme.current.typography.small, color = socialDangerText, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }

        // Both buttons have weight 1f, so they split the row equally. 220 dp minus 24 dp of
        // padding leaves 196 dp, minus the 8 dp gap leaves 188 dp, so each button is 94 dp wide.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(
                text = dismissLabel,
                onClick = onDismiss,
                enabled = dismissEnabled,
                style = ControlStyle.Secondary,
                size = ControlSize.Large,
                modifier = Modifier.weight(1f),
            )

            // The Primary style marks accept as the main action, and only this button carries the
            // log-in icon.
            TextButton(
                text = acceptLabel,
                icon = "assets/polyplus/mainmenu/log-in-04.svg",
                onClick = onAccept,
                enabled = acceptEnabled,
                style = ControlStyle.Primary,
                size = ControlSize.Large,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
