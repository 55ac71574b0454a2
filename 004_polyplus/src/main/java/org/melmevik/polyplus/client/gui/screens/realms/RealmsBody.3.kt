package org.melmevik.polyplus.client.gui.screens.realms

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.lobbyshell.UnderlineTabs

/* ---------------- Toolbar + tab bar ---------------- */

@Composable
private fun Toolbar(screen: RealmsShellScreen) {
    // The Invites badge appears only for a positive count, so zero shows no badge.
    val tabs = listOf(
        TabItem(key = RealmsTab.Realms, label = "Your realms"),
        TabItem(
            key = RealmsTab.Invites,
            label = "Invites",
            badge = if (screen.inviteCount > 0) screen.inviteCount.toString() else null,
        ),
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted box takes all width left after the buttons, so the tabs fill the left side
        // and the buttons sit at the right end.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            UnderlineTabs(tabs = tabs, selectedKey = screen.tab, onSelect = { screen.selectTab(it) })
        }
        IconButton(name = "refresh", tooltip = "Refresh", onClick = { screen.refresh() }, size = ControlSize.Large)
        // The News button appears only when a news link exists.
        if (screen.newsLink != null) {
            TextButton(
                text = "News",
                onClick = { screen.openNews() },
                size = ControlSize.Large,
                // Unread indicator shown next to the label
                trailing = if (screen.unreadNews) {
                    { Box(Modifier.size(6.dp).background(Color.Red, CircleShape)) }
                } else {
                    // Without unread news no trailing dot is drawn.
                    null
                },
            )
        }
        BuyButton(screen)
    }
}
