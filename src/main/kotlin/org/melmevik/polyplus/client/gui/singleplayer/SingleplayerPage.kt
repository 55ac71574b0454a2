/*
 * Renders the singleplayer worlds page: a left column with a searchable header and a world list,
 * and a fixed-width details panel on the right, all reading and writing one SingleplayerState.
 * That state is built once per host screen, reloaded when first created and disposed when it
 * leaves composition or the host changes. The body picks one view from the state's phase, world
 * list and narrowing: failure, loading, empty, no-match or the grid. The grid puts an optional
 * last-played card first, then the visible worlds, in three columns whose row height follows the
 * space available.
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
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.lobbyshell.EmptyState
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.NoMatchState
import org.melmevik.polyplus.client.gui.lobbyshell.PageGrid
import org.melmevik.polyplus.client.gui.lobbyshell.PageHeader
import org.melmevik.polyplus.client.gui.lobbyshell.PageScrim
import org.melmevik.polyplus.client.gui.lobbyshell.UnderlineTabs
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Callbacks arrive fresh on each recomposition, but the state outlives them, so the page passes
 * onSelect into the state instead of rebuilding it.
 */
@Composable
fun SingleplayerPage(
    selectedWorldId: String?,
    onBack: () -> Unit,
    onSelect: (String) -> Unit,
    onHost: (String) -> Unit,
) {
    val host = ClientPlatform.currentScreen()
    // Keyed on the host screen, so a new host gets a new state; the old one is then disposed by
    // the DisposableEffect keyed on it.
    val state = remember(host) { SingleplayerState.of(host) }
    // SideEffect runs after every successful composition, so the state always calls the latest
    // onSelect lambda without being recreated.
    SideEffect { state.onSelect = onSelect }
    DisposableEffect(state) { onDispose { state.dispose() } }
    // Runs once per state instance, so returning to the page with the same host does not trigger
    // another reload.
    LaunchedEffect(state) { state.reload() }
    // Keyed on the state and the incoming id, so it runs again when either changes. A null id
    // leaves the current selection as it is rather than clearing it.
    LaunchedEffect(state, selectedWorldId) {
        if (selectedWorldId != null) state.selectedId = selectedWorldId
    }
    PageScrim()
    // The row itself has no bottom padding; each column applies its own (pageBottom on the left,
    // rightColumnBottom on the right) so the two can end at different heights.
    Row(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(
                    start = LobbyLayout.margin,
                    top = LobbyLayout.top,
                    end = LobbyLayout.margin,
                    bottom = 0.dp,
                ),
        horizontalArrangement = Arrangement.spacedBy(LobbyLayout.gap),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives this column all width left after the details panel's fixed unitWidth
        // and the gap.
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight().padding(bottom = LobbyLayout.pageBottom),
            verticalArrangement = Arrangement.spacedBy(PageGrid.gap),
        ) {
            WorldsHeader(state, onBack)
            WorldsBody(
                state = state,
                onHost = onHost,
                modifier = Modifier.weight(1f).fillMaxWidth(),
            )
        }
        WorldDetailsPanel(
            state = state,
            onHost = onHost,
            modifier = Modifier.width(LobbyLayout.unitWidth).fillMaxHeight().padding(bottom = LobbyLayout.rightColumnBottom),
        )
    }
}

@Composable
private fun WorldsHeader(state: SingleplayerState, onBack: () -> Unit) {
    // Filter tabs stay visible while loading or once any world exists; after a failed load or an
    // empty result they are hidden.
    val showTabs = state.phase == WorldListPhase.Loading || state.worlds.isNotEmpty()
    PageHeader(
        title = "Worlds",
        query = state.query,
        onQuery = { state.query = it },
        searchPlaceholder = "Search worlds",
        onBack = onBack,
        filters =
            if (!showTabs) {
                null
            } else {
                { UnderlineTabs(tabs = WorldFilter.entries.map { TabItem(it, it.label) }, selected = state.filter, onSelect = { state.filter = it }) }
            },
        actions = {
            TextButton(
                text = "Create world",
                icon = "plus",
                style = ControlStyle.Secondary,
                size = ControlSize.Large,
                onClick = state.flows::create,
            )
        },
    )
}

@Composable
private fun WorldsBody(state: SingleplayerState, onHost: (String) -> Unit, modifier: Modifier) {
    // Branch order matters: a Failed phase wins even if worlds are held, and the list is only
    // inspected once the phase is neither Failed nor Loading.
    when {
        state.phase == WorldListPhase.Failed -> {
            EmptyState(
                title = "Unable to load worlds",
                modifier = modifier.panel(),
                text = state.failure.orEmpty(),
            ) {
                TextButton(
                    text = "Try again",
                    icon = "refresh",
                    style = ControlStyle.Primary,
                    size = ControlSize.Large,
                    onClick = { state.reload() },
                )
            }
        }

        state.phase == WorldListPhase.Loading -> {
            EmptyState(title = "Loading worlds", modifier = modifier.panel())
        }

        // Reached only after loading ends with no worlds at all, before any filter or query
        // applies.
        state.worlds.isEmpty() -> {
            EmptyState(
                title = "No worlds yet",
                modifier = modifier.panel(),
                text = "Create a world to start playing.",
            ) {
                TextButton(
                    text = "Create world",
                    icon = "plus",
                    style = ControlStyle.Primary,
                    size = ControlSize.Large,
                    onClick = state.flows::create,
                )
            }
        }

        else -> {
            val worlds = state.visible()
            // The last-played card is left out whenever state.narrowed is true, so filtered
            // results show only matching cards.
            val hero = if (state.narrowed) null else state.lastPlayedWorld
            // With worlds present but nothing to show, narrowing leads to a no-match message;
            // otherwise the plain empty state is shown, without a create button here.
            if (worlds.isEmpty() && hero == null) {
                if (state.narrowed) {
                    // The All filter yields null, so the message names only the query; any other
                    // filter passes its label lowercased.
                    val filter = state.filter.takeIf { it != WorldFilter.All }?.label?.lowercase()
                    NoMatchState(noun = "worlds", filterLabel = filter, query = state.query, modifier = modifier.panel())
                } else {
                    EmptyState(
                        title = "No worlds yet",
                        modifier = modifier.panel(),
                        text = "Create a world to start playing.",
                    )
                }
            } else {
                WorldGrid(state, hero, worlds, onHost, modifier)
            }
        }
    }
}

@Composable
private fun WorldGrid(
    state: SingleplayerState,
    hero: SingleplayerWorld?,
    worlds: List<SingleplayerWorld>,
    onHost: (String) -> Unit,
    modifier: Modifier,
) {
    BoxWithConstraints(modifier = modifier) {
        // Row height is derived from the box's maximum height, so card height scales with the
        // space the page gives the grid.
        val rowHeight = PageGrid.rowHeight(maxHeight)
        val grid = rememberLazyGridState()
        // The container and the grid share one LazyGridState, so the container follows the grid's
        // scroll position.
        ScrollContainer(lazyState = grid, modifier = Modifier.fillMaxSize()) {
            LazyVerticalGrid(
                state = grid,
                modifier = Modifier.fillMaxSize(),
                columns = GridCells.Fixed(3),
                verticalArrangement = Arrangement.spacedBy(PageGrid.gap),
                horizontalArrangement = Arrangement.spacedBy(PageGrid.gap),
            ) {
                if (hero != null) {
                    // A fixed key separate from world ids keeps keys unique even when the
                    // last-played world also appears in the visible list.
                    item(key = LastPlayedKey) {
                        WorldCard(state, hero, onHost, Modifier.fillMaxWidth().height(rowHeight), lastPlayed = true)
                    }
                }
                // Lazy grid keys must be unique, so two worlds with the same id would make the
                // grid throw.
                items(worlds, key = { it.id }) { world ->
                    WorldCard(state, world, onHost, Modifier.fillMaxWidth().height(rowHeight))
                }
            }
        }
    }
}
