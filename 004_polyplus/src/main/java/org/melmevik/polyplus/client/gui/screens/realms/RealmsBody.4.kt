package org.melmevik.polyplus.client.gui.screens.realms

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.cardFrame

@Composable
private fun BuyButton(screen: RealmsShellScreen) {
    // Both labels call the same buy handler; only the text depends on trialAvailable.
    TextButton(
        if (screen.trialAvailable) "Start free trial" else "Buy a realm",
        iconPath = "plus",
        style = ControlStyle.Primary,
        size = ControlSize.Large,
        onClick = screen::buy,
    )
}

/** A notice card: the message, an action button and, if dismissable, a close button. */
@Composable
private fun NoticeCard(screen: RealmsShellScreen, notice: RealmsNotice) {
    // The background comes before the padding, so the gradient fills the padded area too. It fades
    // left to right from the accent colour at 30% alpha to transparent.
    Row(
        cardFrame(Modifier.fillMaxWidth(), false, false)
            .background(Brush.horizontalGradient(
                listOf(OneConfigTheme.accent.copy(alpha = 0.3f), Color.Transparent)))
            .padding(start = 14.dp, top = 10.dp, end = 8.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the message all width the buttons leave over. Long text is cut at three
        // lines with an ellipsis instead of pushing the buttons out.
        Text(
            notice.message,
            Modifier.weight(1f),
            style = OneConfigTheme.current.typography.body,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        TextButton(notice.label, size = ControlSize.Large, onClick = { screen.openNotice(notice) })
        if (notice.dismissable) {
            // Dismissal passes only the notice id, while the action button passes the whole
            // notice.
            IconButton("assets/polyplus/mainmenu/x-close.svg", contentDescription = "Dismiss", onClick = {
                screen.dismissNotice(notice.id)
            })
        }
    }
}
