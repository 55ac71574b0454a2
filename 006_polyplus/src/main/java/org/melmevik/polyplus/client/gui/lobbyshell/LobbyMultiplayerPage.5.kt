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

private val MENU_GAP = 0.dp

/** Popup menu for choosing the server list's sort order. */
@Composable
private fun SortMenu(servers: LobbyServers) {
    servers.folderRevision // recompose on change
    val sort = ServerFolders.sort()
    NavPopupButton("align", "Sort: " + sortLabel(sort), MENU_GAP) { close ->
        PopupList(width = 210.dp, close = close) {
            ServerFolders.Sort.entries.forEach { option ->
                val active = option == sort
                PopupItem(
                    if (option != ServerFolders.Sort.CUSTOM) Fa.SORT_ALPHA_ASC else Fa.LIST,
                    sortLabel(option),
                    accent = if (active) gold else null,
                    active = active
                ) { servers.changeSort(option) }
            }
        }
    }
}

internal fun sortLabel(sort: ServerFolders.Sort) = when (sort) {
    ServerFolders.Sort.CUSTOM -> "Custom"
    ServerFolders.Sort.A_Z -> "A\u2013Z"
    ServerFolders.Sort.Z_A -> "Z\u2013A"
}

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
    // The Realms button needs Realms support and the main-menu hide option turned off.
    val realmsSupported = PolyPlusMainMenuConfig.realmsSupported() && !PolyPlusMainMenuConfig.hideMainMenuRealms

    BoxWithConstraints {
        val servers = lobby.servers
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(ACTION_GAP)
        ) {
            NavButton(Fa.CUBE, "Mods") { lobby.navigate(LobbyPage.SOURCE) }
            SearchField(
                text = servers.search,
                placeholder = "Find a server...",
                modifier = Modifier.weight(1f).height(BUTTON_HEIGHT).onPreviewKeyEvent { event ->
                    when {
                        // Tab and the key-up of Escape are swallowed.
                        event.key == Key.Tab ||
                            (event.key == Key.Escape &&
                                event.type == KeyEventType.KeyUp) -> true
                        event.key == Key.DirectionUp ||
                            event.key == Key.DirectionDown -> {
                            // Only key-down moves the selection. Both key-down and key-up return
                            // true, so the text field never moves its cursor on Up or Down.
                            if (event.type == KeyEventType.KeyDown) {
                                lobby.publicServers.move(
                                    if (event.key == Key.DirectionUp) -1 else 1)
                            }
                            true
                        }
                        // Enter connects, except right after the browser was expanded.
                        event.key == Key.Enter -> {
                            if (event.type == KeyEventType.KeyDown &&
                                lobby.publicServers.expandedAtMs
                                    .let { it == 0L || System.currentTimeMillis() - it > 200 }
                            ) servers.connectSelectedPublic()
                            // Enter is consumed even when it does not connect, so the field never
                            // receives it.
                            true
                        }
                        else -> false
                    }
                }
            ) { servers.search = it }
            when {
                // The polyplus toggle takes precedence; the direct-connect button shows only
                // without it and only when restricted. Otherwise neither appears.
                lobby.polyplus ->
                    PublicServersToggle(lobby.publicServers, modButtons)
                lobby.restrictToSharedServers ->
                    NavSquareButton(Fa.GLOBE, "Connect to server by IP", BUTTON_HEIGHT) {
                        onDirect()
                    }
            }
            if (sortable) {
                SortMenu(servers)
                // Organising folders only applies to the custom order.
                if (servers.sort == ServerFolders.Sort.CUSTOM) {
                    NavSquareButton(Fa.LAYER_GROUP, "Organise folders") { servers.organize = true }
                }
            }
            if (realmsSupported) NavSquareButton(Fa.WORLD, "Minecraft Realms") {
                openPrivileged { WorldsAndServersScreen(true).display() }
            }
            NavSquareButton(Fa.PLUS, "Add server") {
                // If beginAdd returns false, adding happens on a separate screen, and its callback
                // refreshes the list when it finishes.
                if (!servers.beginAdd()) {
                    openPrivileged { AddServerCoordinatorScreen(Runnable { servers.refresh() }).display() }
                }
            }
        }
    }
}

/** Turns mouse-wheel scrolling into horizontal scrolling of [state]. */
private fun Modifier.wheelScrollsHorizontally(state: ScrollState): Modifier = pointerInput(state) {
    // Where the scroll is heading, so quick wheel ticks add up instead of restarting.
    var target = 0f
    coroutineScope {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                // Only wheel events are handled. A scroll with no changes or a zero vertical delta
                // is skipped.
                if (event.type != PointerEventType.Scroll) continue
                val change = event.changes.firstOrNull() ?: continue
                val delta = change.scrollDelta.y
                if (delta == 0f) continue
                // A new target starts from the current offset only when no animation is running.
                // While one is, wheel ticks add to the pending target, so fast scrolling
                // accumulates.
                if (!state.isScrollInProgress) target = state.value.toFloat()
                // Each wheel unit moves 40px, clamped to the scroll range. At offset 100 with max
                // 500, three quick ticks of 1 give 140, 180, then 220; at 480 one tick stops at
                // 500.
                target = (target + delta * 40f).coerceIn(0f, state.maxValue.toFloat())
                // Consuming the change keeps the vertical wheel event from also scrolling an
                // enclosing container.
                change.consume()
                val to = target.roundToInt()
                // Each launch starts a scroll that takes over from the running one, and it aims at
                // the accumulated target, so motion continues rather than restarting short.
                launch { state.animateScrollTo(to) }
            }
        }
    }
}

@Composable
private fun ServerGrid(
    lobby: LobbyShell,
    shown: List<ServerEntry>,
    canReorder: Boolean,
    onDelete: (ServerEntry) -> Unit,
    modifier: Modifier
) {
    val gridState = rememberLazyGridState()
    val reorder = rememberServerReorder(lobby, shown, canReorder, gridState)
    ScrollContainer(gridState, modifier, horizontal = false) {
        ServerGridContent(reorder, gridState, canReorder, lobby, onDelete)
    }
}

@Composable
private fun GroupedServerGrid(
    lobby: LobbyShell,
    slots: List<ServerSlot>,
    canMove: Boolean,
    onDelete: (ServerEntry) -> Unit,
    modifier: Modifier
) {
    val gridState = rememberLazyGridState()
    ScrollContainer(gridState, modifier, horizontal = false) {
        GroupedServerGridContent(gridState, slots, lobby, canMove, onDelete)
    }
}

@Composable
fun ServerBanner(data: ServerData, revision: Int, height: Dp) {
    ServerRevisions.of(data)  // icon (and backdrop) land → repaint
    ServerBackdrop(data, Modifier.fillMaxWidth().height(height))
}

@Composable
fun ServerIcon(data: ServerData, revision: Int, size: Dp) {
    ServerRevisions.of(data)
    val favicon = rememberFavicon(data.iconBytes)
    // Corner radius from the theme; icons larger than 48dp get a rounder corner.
    val panel = if (size > 48.dp) 12.dp else 8.dp
    val shape = OneConfigTheme.shape(panel)

    val iconModifier = Modifier
        .size(size)
        .clip(shape)
        .background(OneConfigTheme.current.componentBackground)
        .border(1.dp, socialBorderColor, shape)

    // No filtering, so small favicons stay sharp when scaled up.
    if (favicon != null) Image(
        bitmap = favicon,
        contentDescription = null,
        modifier = iconModifier,
        contentScale = ContentScale.Crop,
        filterQuality = FilterQuality.None
    )
    else {
        // The match is case-insensitive and can occur anywhere in the address, so subdomains and
        // mixed-case addresses also get the bundled hypixel image.
        val hypixel = data.ip.contains("hypixel", true)
        RasterImage(
            "assets/polyplus/mainmenu/" + if (hypixel) "hypixel.png" else "server.png",
            iconModifier, ContentScale.Crop
        )
    }
}
