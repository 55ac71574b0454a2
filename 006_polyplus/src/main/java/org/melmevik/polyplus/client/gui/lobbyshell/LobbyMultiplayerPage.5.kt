/*
 * Composes the row of controls above the multiplayer server list in the lobby shell. The search
 * field does more than filter: it also steers the public server browser from the keyboard. Which
 * buttons appear depends on the lobby's mode flags, on whether the list can be sorted and on the
 * Realms settings.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import net.minecraft.client.multiplayer.ServerData
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.featured.ServerFolders
import org.melmevik.polyplus.client.gui.RasterImage
import org.melmevik.polyplus.client.gui.rememberFavicon
import org.melmevik.polyplus.client.gui.socialBorderColor

/**
 * The actions row above the server list: search, sort, server browser, organise,
 * Realms and add.
 */
@Composable
private fun ServerActions(
    lobby: LobbyShell,
    sortable: Boolean,
    listView: Boolean,
    onDirect: () -> Unit,
    modButtons: List<ServerListModButton>,
    onLayout: (Boolean) -> Unit
) {
    // Read on each recomposition; the Realms button needs the platform to support Realms and the
    // config not to hide it.
    val realmsSupported = PolyPlusMainMenuConfig.realmsSupported() && !PolyPlusMainMenuConfig.hideMainMenuRealms

    BoxWithConstraints {
        val servers = lobby.servers
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(ACTION_GAP)
        ) {
            // Leads to the lobby's SOURCE page rather than to a server action.
            NavButton(Fa.CUBE, "Mods") { lobby.navigate(LobbyPage.SOURCE) }
            // The text comes from servers.search, and the trailing lambda writes each edit back to
            // it.
            SearchField(
                text = servers.search,
                placeholder = "Find a server...",
                modifier = Modifier.weight(1f).height(BUTTON_HEIGHT).onPreviewKeyEvent { event ->
                    when {
                        // Tab and the key-up of Escape are swallowed.
                        event.key == Key.Tab ||
                            (event.key == Key.Escape &&
                                event.type == KeyEventType.KeyUp) -> true
                        // Returning true consumes both key-down and key-up, so the text field
                        // never sees the arrows; only key-down moves the public selection, by one
                        // step per press.
                        event.key == Key.DirectionUp ||
                            event.key == Key.DirectionDown -> {
                            if (event.type == KeyEventType.KeyDown) {
                                lobby.publicServers.move(
                                    if (event.key == Key.DirectionUp) -1 else 1)
                            }
                            true
                        }
                        // Enter connects, except right after the browser was expanded.
                        event.key == Key.Enter -> {
                            // Accepted when expandedAtMs is 0 (never expanded) or more than 200 ms
                            // old. For example, if the browser expanded at 1000 ms, Enter at 1150
                            // ms (150 ms later) does nothing, while Enter at 1250 ms connects.
                            if (event.type == KeyEventType.KeyDown &&
                                lobby.publicServers.expandedAtMs
                                    .let { it == 0L || System.currentTimeMillis() - it > 200 }
                            ) servers.connectSelectedPublic()
                            true
                        }
                        else -> false
                    }
                }
            ) { servers.search = it }
            when {
                // The first matching branch wins, so the direct-connect button appears only when
                // polyplus is false and restrictToSharedServers is true; if neither holds, nothing
                // is drawn here.
                lobby.polyplus ->
                    PublicServersToggle(lobby.publicServers, modButtons)
                lobby.restrictToSharedServers ->
                    NavSquareButton(Fa.GLOBE, "Connect to server by IP", BUTTON_HEIGHT) {
                        onDirect()
                    }
            }
            // When the list can't be sorted, both the sort menu and the organise button are left
            // out.
            if (sortable) {
                SortMenu(servers)
                // Organising folders only applies to the custom order.
                if (servers.sort == ServerFolders.Sort.CUSTOM) {
                    NavSquareButton(Fa.LAYER_GROUP, "Organise folders") { servers.organize = true }
                }
            }
            // Opens the worlds-and-servers screen through openPrivileged, passing true.
            if (realmsSupported) NavSquareButton(Fa.WORLD, "Minecraft Realms") {
                openPrivileged { WorldsAndServersScreen(true).display() }
            }
            NavSquareButton(Fa.PLUS, "Add server") {
                // When beginAdd returns false, the full add-server screen opens instead and gets a
                // Runnable that calls servers.refresh().
                if (!servers.beginAdd()) {
                    openPrivileged { AddServerCoordinatorScreen(Runnable { servers.refresh() }).display() }
                }
            }
        }
    }
}
