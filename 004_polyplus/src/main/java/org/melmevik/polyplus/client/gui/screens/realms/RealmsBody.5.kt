package org.melmevik.polyplus.client.gui.screens.realms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.minecraft.class_4877
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.polyplus.client.social.FriendsRepository

/**
 * Extension on ColumnScope so the scroll container can take weight(1f) and fill the remaining
 * height.
 */
@Composable
private fun ColumnScope.RealmList(screen: RealmsShellScreen) {
    val servers = screen.servers
    when {
        // The slow check must come before the plain null check, or a stalled load would keep
        // showing the loading state and never offer Retry.
        servers == null && screen.slow -> StateBlock(
            "Realms is taking a while",
            "Check your connection, then try again.",
            "assets/polyplus/mainmenu/globe-01.svg",
        ) {
            PolyPlusButton("Retry", icon = PolyPlusIcons.Refresh, tone = ButtonTone.PRIMARY) {
                screen.refreshServers()
            }
        }
        servers == null -> StateBlock("Loading realms", loading = true)
        // Both null cases are handled above, so servers is non-null from here on.
        servers.isEmpty() -> StateBlock(
            "You're not in any realms yet",
            emptyRealmsText(screen.trialAvailable),
        ) {
            PolyPlusButton("Refresh", icon = PolyPlusIcons.Refresh, tone = ButtonTone.PRIMARY) {
                screen.refreshServers()
            }
        }
        else -> ScrollContainer(modifier = Modifier.fillMaxWidth().weight(1f)) {
            servers.forEach { server -> RealmCard(screen, server) }
        }
    }
}

@Composable
private fun RealmGrid(screen: RealmsShellScreen, servers: List<class_4877>) {
    val friends by FriendsRepository.friends.collectAsState()
    // Reading the state here makes this scope recompose when the friends list changes.
    friends
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Below 720dp the grid uses one column, otherwise two.
        val columns = when {
            maxWidth >= 960.dp -> 2
            maxWidth < 720.dp -> 1
            else -> 2
        }
        FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GridGap), verticalArrangement = Arrangement.spacedBy(GridGap), maxItemsInEachRow = columns) {
            servers.forEach { server ->
                Box(Modifier.width((maxWidth - GridGap * (columns - 1)) / columns)) {
                    RealmCard(screen, server)
                }
            }
        }
    }
}
