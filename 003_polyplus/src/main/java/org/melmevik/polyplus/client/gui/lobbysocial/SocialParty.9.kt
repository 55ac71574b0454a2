package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import org.melmevik.polyplus.client.gui.lobbyshell.popup

private val PartyCardWidth = 280.dp

/** Popup card showing a player's head, a heading and caption, an optional warning and two action buttons. */
@Composable
internal fun PartyCard(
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
    /** Shown above the buttons in the danger text colour. */
    warning: String? = null,
) {
    // padding() comes after popup(), so the 12dp inset sits inside whatever popup() draws rather
    // than around it.
    Column(
        modifier = modifier
            .width(PartyCardWidth)
            .popup()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The head size and its shape both use 34.dp and must change together.
            PlayerHead(seed = seedOf(player), size = 34.dp, modifier = Modifier, shape = headShape(34.dp))
            // weight(1f) gives the text column the width left over after the head. With a 280dp
            // card, 12dp padding on each side, the 34dp head and a 10dp gap, that is 280 - 24 - 34
            // - 10 = 212dp.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // With captionFirst the caption goes above the heading, otherwise below it.
                if (captionFirst) {
                    Label(caption, 12.sp, color = mutedText)
                }
                Label(heading, 14.sp, weight = FontWeight.Medium)
                if (!captionFirst) {
                    Label(caption, 12.sp, color = mutedText)
                }
            }
        }
        // When warning is null, no label is emitted, so there is no extra 10dp gap.
        if (warning != null) {
            Label(warning, 12.sp, color = socialDangerText)
        }
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Both buttons use weight(1f), so they share the row equally. That is (256 - 8) / 2 =
            // 124dp each at 38dp high.
            TextButton(
                text = dismissLabel,
                source = null,
                style = ButtonStyle.Secondary,
                enabled = dismissEnabled,
                modifier = Modifier.weight(1f).height(38.dp),
                onClick = onDismiss,
            )
            TextButton(
                text = acceptLabel,
                source = themedIcon("assets/polyplus/mainmenu/log-in-04.svg"),
                style = ButtonStyle.Primary,
                enabled = acceptEnabled,
                modifier = Modifier.weight(1f).height(38.dp),
                onClick = onAccept,
            )
        }
    }
}
