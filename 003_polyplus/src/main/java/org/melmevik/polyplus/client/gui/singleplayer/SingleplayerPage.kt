/*
 * Renders the singleplayer worlds screen: a left column with a header, an optional last-played
 * strip and a body, beside a fixed-width details panel. Each current screen gets one
 * SingleplayerState, which the page keeps pointed at the latest onSelect callback, reloads once,
 * and releases on disposal. The body picks exactly one view by checking, in order, load failure,
 * loading, an empty list, and then the visible subset. The grid is fixed at three columns, with a
 * row height derived from the height it is given.
 */
package org.melmevik.polyplus.client.gui.singleplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.ContextMenuHost
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.lobbyshell.EmptyState
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.NoMatchState
import org.melmevik.polyplus.client.gui.lobbyshell.PageGrid
import org.melmevik.polyplus.client.gui.lobbyshell.PageHeader
import org.melmevik.polyplus.client.gui.lobbyshell.UnderlineTabs
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Worlds pane: a 3-column world grid beside a pinned details panel.
 * A non-null [selectedWorldId] becomes the state's selected world.
 */
@Composable
fun SingleplayerPage(
    selectedWorldId: String?,
    onBack: () -> Unit,
    onSelect: (String) -> Unit,
    onHost: (String) -> Unit,
) {
    val screen = ClientPlatform.currentScreen()
    val state = remember(screen) { SingleplayerState.of(screen) }
    // SideEffect runs after every successful composition, so the state always calls the most
    // recent onSelect lambda without the state itself being rebuilt.
    SideEffect { state.onSelect = onSelect }
    // Keyed on state, so when the screen changes and remember yields a new state, the old one is
    // released. The last one is released when the page leaves composition.
    DisposableEffect(state) { onDispose { SingleplayerState.release(state) } }
    // Runs once per state instance, not on each recomposition, so a redraw does not trigger a
    // reload.
    LaunchedEffect(state) { state.reload() }
    // Runs again when the id or the state changes. A null id leaves the current selection as it is.
    LaunchedEffect(state, selectedWorldId) {
        selectedWorldId?.let { state.selectedId = it }
    }

    ContextMenuHost {
        Row(
            Modifier.fillMaxSize().padding(start = LobbyLayout.margin, top = LobbyLayout.top, end = LobbyLayout.margin),
            horizontalArrangement = Arrangement.spacedBy(LobbyLayout.gap), verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives this column all the width left after the fixed unitWidth panel and
            // the gap.
            Column(Modifier.weight(1f).fillMaxHeight().padding(bottom = LobbyLayout.pageBottom), verticalArrangement = Arrangement.spacedBy(PageGrid.gap), horizontalAlignment = Alignment.Start) {
                WorldsHeader(state, onBack)
                // The strip appears only when not narrowed, which is the case where WorldsBody's
                // "No other worlds" message says the last played world is above.
                if (!state.narrowed) LastPlayedWorldStrip(state, onHost)
                // weight(1f) hands the body whatever height remains after the header and the
                // optional strip.
                WorldsBody(state, onHost, Modifier.weight(1f).fillMaxWidth())
            }
            // The pinned details panel for the selected world.
            WorldDetailsPanel(state, onHost, Modifier.width(LobbyLayout.unitWidth).fillMaxHeight().padding(bottom = LobbyLayout.rightColumnBottom))
        }
    }
}

@Composable
private fun WorldsHeader(state: SingleplayerState, onBack: () -> Unit) {
    // Tabs stay visible while loading or whenever any worlds are held, even after a failed reload.
    // They are hidden for a failure with no worlds and for an empty loaded list.
    val showTabs = state.phase == WorldListPhase.Loading || state.worlds.isNotEmpty()
    PageHeader(
        title = "Worlds", query = state.query, onQueryChange = { state.query = it }, searchPlaceholder = "Search worlds", onBack = onBack,
        tabs = if (showTabs) ({ UnderlineTabs(WorldFilter.entries.map { TabItem(value = it, label = it.label) }, state.filter, { state.filter = it }) }) else null,
    ) {
        // The method reference binds state.flows at composition, so the click goes to the flows
        // object held at that moment.
        TextButton(text = "Create world", icon = themedIcon("plus"), modifier = Modifier.height(BUTTON_HEIGHT), style = ButtonStyle.Secondary, rightAlign = true, onClick = state.flows::createWorld)
    }
}

@Composable
private fun WorldsBody(state: SingleplayerState, onHost: (String) -> Unit, modifier: Modifier) {
    // Branch order matters: Failed wins even when worlds are still held, and Loading is checked
    // before emptiness, so an unloaded empty list does not show "No worlds yet".
    when {
        state.phase == WorldListPhase.Failed -> {
            EmptyState(
                headline = "Unable to load worlds",
                modifier = modifier.panel(),
                description = state.failure.orEmpty(),
                action = { TextButton(text = "Try again", icon = themedIcon("refresh"), modifier = Modifier.height(BUTTON_HEIGHT), style = ButtonStyle.Primary, rightAlign = true, onClick = state::reload) },
            )
        }
        state.phase == WorldListPhase.Loading -> EmptyState(headline = "Loading worlds", modifier = modifier.panel())
        state.worlds.isEmpty() -> {
            EmptyState(
                headline = "No worlds yet", modifier = modifier.panel(),
                description = "Create a world to start playing.",
                action = { TextButton(text = "Create world", icon = themedIcon("plus"), modifier = Modifier.height(BUTTON_HEIGHT), style = ButtonStyle.Primary, rightAlign = true, onClick = state.flows::createWorld) },
            )
        }
        else -> {
            // All worlds exist here, so an empty result means nothing survived state.visible().
            // The narrowed flag decides whether that reads as a no-match or as "No other worlds".
            val filtered = state.visible()
            when {
                filtered.isNotEmpty() -> WorldGrid(state, filtered, onHost, modifier)
                // The All filter yields a null label, while any other filter passes its label
                // lowercased, for example a filter labelled "Recent" becomes "recent".
                state.narrowed -> NoMatchState(subject = "worlds", label = state.filter.takeUnless { it == WorldFilter.All }?.label?.lowercase(), query = state.query, modifier = modifier.panel())
                else -> EmptyState(
                    headline = "No other worlds",
                    modifier = modifier.panel(),
                    description = "Your last played world is above.",
                )
            }
        }
    }
}

@Composable
private fun WorldGrid(
    state: SingleplayerState,
    worlds: List<SingleplayerWorld>,
    onHost: (String) -> Unit,
    modifier: Modifier,
) {
    BoxWithConstraints(modifier) {
        // Row height comes from the height the grid actually receives, so rows scale with the
        // space left by the header and strip.
        val rowHeight = PageGrid.rowHeight(maxHeight)
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(PageGrid.gap),
            horizontalArrangement = Arrangement.spacedBy(PageGrid.gap),
        ) {
            // Keying by id keeps item identity across reorders and filtering. Lazy grids reject
            // duplicate keys, so world ids must be unique.
            items(worlds, key = { it.id }) { world ->
                WorldGridItem(world, state, onHost, rowHeight)
            }
        }
    }
}
