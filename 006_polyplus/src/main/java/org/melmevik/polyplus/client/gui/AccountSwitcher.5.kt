package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.CustomizeKit
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyIcon

/**
 * One service row: icon, single-line title and subtitle (danger color when [warn]),
 * and a [trailing] slot. [enabled] drives the row's graphics layer.
 */
@Composable
private fun ServiceRow(
    title: String,
    subtitle: String,
    warn: Boolean,
    enabled: Boolean = true,
    trailing: @Composable () -> Unit,
) {
    val theme = OneConfigTheme.current
    // The alpha layer covers the whole row, trailing slot included, so a disabled row shows at
    // half opacity but still takes input; only the look changes.
    Row(
        Modifier.fillMaxWidth().height(CustomizeKit.rowHeight)
            .graphicsLayer { alpha = if (enabled) 1f else 0.5f }
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed-size box keeps the text column at the same start position in every row.
        Box(Modifier.size(HEAD_SIZE), contentAlignment = Alignment.Center) {
            LobbyIcon("discord", theme.textColor, 20.dp)
        }
        // Weight 1 gives the text column all width left after the icon box and trailing slot, so
        // long text is cut with an ellipsis instead of pushing the trailing content out.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Single line without soft wrap keeps both texts inside the fixed row height.
            Text(title,
                 color = theme.textColor, style = theme.typography.body, maxLines = 1, overflow = TextOverflow.Ellipsis,
                 softWrap = false)
            Text(subtitle,
                 color = if (warn) socialDangerText else theme.textColorSecondary,
                 style = theme.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis,
                 softWrap = false)
        }
        trailing()
    }
}
