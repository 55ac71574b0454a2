package org.melmevik.polyplus.client.gui.stats

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.PanelHeader
import org.melmevik.polyplus.client.gui.lobbyshell.EmptyState
import org.melmevik.polyplus.client.gui.lobbyshell.pageTitleStyle
import org.melmevik.polyplus.client.gui.lobbyshell.panel

@Composable
private fun StatusSheet(loading: Boolean, onBack: () -> Unit, modifier: Modifier) {
    Column(
        modifier = modifier.panel().padding(horizontal = 18.dp, vertical = 12.dp),
    ) {
        // The header stays visible while loading and when empty, so the back action is always
        // reachable.
        PageHeader(onBack = onBack)
        // Both branches give EmptyState weight(1f), so the message fills the height left below the
        // header and either state keeps the same layout.
        if (loading) {
            EmptyState(
                title = "Loading stats",
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        } else {
            EmptyState(
                title = "No stats yet",
                modifier = Modifier.fillMaxWidth().weight(1f),
                subtitle = "Play a world or join a server and your time shows up here. " +
                    "Server time is counted from now on.",
            )
        }
    }
}

@Composable
private fun PageHeader(onBack: () -> Unit) {
    PanelHeader(
        title = "Stats",
        titleStyle = pageTitleStyle(),
        leading = {
            BackButton(onBack = onBack)
        },
        icon = {},
        spacing = 8.dp,
    )
}
