/*
 * Builds the replays page: a left column with a header, an optional strip for the latest replay
 * and a body, plus a fixed-width details panel on the right. All replay data is read from the
 * shared ReplayLibrary object on each composition. The search text and provider tab live in a
 * ReplaysView that the page remembers and passes down to the header and body. The caller owns the
 * selection and its callbacks, and entries are matched to the selection by path. The page requests
 * a library reload once each time it enters composition.
 */
package org.melmevik.polyplus.client.gui.replays

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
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
import org.melmevik.polyplus.client.gui.lobbyshell.UnderlineTabs
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.compat.replay.ReplayEntry

/**
 * Replays library page — lists the entries of [ReplayLibrary], filtered by the search query
 * and the selected provider tab. Renders nothing when the library is disabled.
 */
@Composable
fun ReplaysPage(
    selected: ReplayEntry?,
    onBack: () -> Unit,
    onSelect: (ReplayEntry) -> Unit,
    onWatch: (ReplayEntry) -> Unit,
) {
    // When the library is disabled this returns before anything is composed, so the reload below
    // is never launched either.
    if (!ReplayLibrary.enabled) return

    // The search query and provider tab survive recomposition but reset when the page leaves
    // composition.
    val view = remember { ReplaysView() }

    // Load once per entry into the page.
    LaunchedEffect(Unit) { ReplayLibrary.reload() }

    // The left column takes all remaining width by weight, and the details panel keeps a fixed
    // unit width.
    Row(
        Modifier
            .fillMaxSize()
            .padding(start = LobbyLayout.margin, top = LobbyLayout.top, end = LobbyLayout.margin),
        horizontalArrangement = Arrangement.spacedBy(LobbyLayout.gap),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(bottom = LobbyLayout.pageBottom),
            verticalArrangement = Arrangement.spacedBy(PageGrid.gap),
            horizontalAlignment = Alignment.Start,
        ) {
            ReplaysHeader(view, onBack)
            // The first entry is treated as the newest, and it is highlighted only while the view
            // is not narrowed by a query or provider.
            val latest = ReplayLibrary.entries.firstOrNull()
            if (latest != null && !view.narrowed) {
                LatestReplayStrip(latest, latest.path == selected?.path, onSelect, onWatch)
            }
            // The body receives latest so it can keep that entry out of the grid while the strip
            // shows it.
            ReplaysBody(view, latest, selected, onSelect, onWatch, Modifier.weight(1f).fillMaxWidth())
        }

        // selected may be null, and the panel receives it unchanged.
        ReplayDetailsPanel(
            selected, onWatch,
            Modifier.width(LobbyLayout.unitWidth).fillMaxHeight()
                .padding(bottom = LobbyLayout.rightColumnBottom),
        )
    }
}

@Composable
private fun ReplaysHeader(view: ReplaysView, onBack: () -> Unit) {
    val providers = ReplayLibrary.providers
    // focus is the provider the view resolves from the current list, or null when none applies.
    val focus = view.provider(providers)
    PageHeader(
        "Replays",
        view.query, { view.query = it }, "Search replays",
        onBack,
        filters = if (providers.size > 1) ({
            UnderlineTabs(
                listOf(TabItem<String?>(null, "All")) + providers.map { TabItem<String?>(it.id, it.name) },
                view.providerId, { view.providerId = it },
            )
        }) else null,
        actions = {
            if (ReplayLibrary.failed && ReplayLibrary.entries.isNotEmpty()) {
                TextButton("Some replays didn't load. Try again", { ReplayLibrary.reload() }, style = ControlStyle.Secondary, size = ControlSize.Large)
            }
            if (focus != null) {
                TextButton("Open folder", "assets/polyplus/mainmenu/link-external-01.svg", { openFolderSafely(focus) }, style = ControlStyle.Secondary, size = ControlSize.Large)
                TextButton("Open ${focus.name}", "assets/polyplus/mainmenu/video-recorder.svg", { openBrowserSafely(focus) }, style = ControlStyle.Secondary, size = ControlSize.Large)
            } else {
                providers.forEach { provider ->
                    TextButton("Open ${provider.name}", "assets/polyplus/mainmenu/video-recorder.svg", { openBrowserSafely(provider) }, style = ControlStyle.Secondary, size = ControlSize.Large)
                }
            }
        },
    )
}

/**
 * Chooses between loading, failure, empty, no-match and grid states, and the order of the branches
 * decides which one wins.
 */
@Composable
private fun ReplaysBody(
    view: ReplaysView,
    latest: ReplayEntry?,
    selected: ReplayEntry?,
    onSelect: (ReplayEntry) -> Unit,
    onWatch: (ReplayEntry) -> Unit,
    modifier: Modifier,
) {
    val entries = ReplayLibrary.entries
    when {
        // Loading is checked first, so a failed flag only takes effect once the library has loaded
        // and is no longer loading. For example, empty entries with loading=true and failed=true
        // still show "Loading replays".
        entries.isEmpty() && (ReplayLibrary.loading || !ReplayLibrary.loaded) ->
            EmptyState("Loading replays", modifier.panel())

        entries.isEmpty() && ReplayLibrary.failed ->
            EmptyState(
                "Couldn't load replays",
                modifier.panel(),
                "Your replay folder couldn't be read.",
                action = {
                    TextButton(
                        "Try again",
                        { ReplayLibrary.reload() },
                        icon = "assets/polyplus/mainmenu/rotate-ccw-01.svg",
                        style = ControlStyle.Primary,
                        size = ControlSize.Large,
                    )
                },
            )

        // The folder button is shown only when the view resolves a provider.
        entries.isEmpty() -> EmptyState(
            "No replays yet",
            modifier.panel(),
            "Start recording from the pause menu.",
            action = {
                view.provider(ReplayLibrary.providers)?.let { only ->
                    TextButton("Open folder", "assets/polyplus/mainmenu/link-external-01.svg", { openFolderSafely(only) }, style = ControlStyle.Primary, size = ControlSize.Large)
                }
            },
        )

        else -> {
            // Entries that don't fit the current query and provider tab are dropped.
            val matches = view.matching(entries)
            // Unfiltered, the newest is promoted to the highlight, so keep it out of the grid.
            val grid = if (view.narrowed) matches else matches.filter { it !== latest }
            // The entries list is non-empty here, so an empty grid while not narrowed means the
            // latest entry was the only one. With one replay and no filter, the grid is empty and
            // "No other replays" is shown.
            if (grid.isNotEmpty()) {
                ReplayGrid(grid, selected, onSelect, onWatch, modifier)
            } else if (view.narrowed) {
                // This is null on the "All" tab or when the selected id matches no current
                // provider.
                val providerName = ReplayLibrary.providers
                    .firstOrNull { it.id == view.providerId }?.name
                NoMatchState("replays", providerName, view.query, modifier.panel())
            } else {
                EmptyState("No other replays", modifier.panel(), "Your latest replay is above.")
            }
        }
    }
}

/**
 * Lays the given entries out in three fixed columns, with row height scaled to the space
 * available.
 */
@Composable
private fun ReplayGrid(
    entries: List<ReplayEntry>,
    selected: ReplayEntry?,
    onSelect: (ReplayEntry) -> Unit,
    onWatch: (ReplayEntry) -> Unit,
    modifier: Modifier,
) {
    // BoxWithConstraints supplies maxHeight, which sizes the rows.
    BoxWithConstraints(modifier) {
        // Row height derived from the available height.
        val rowHeight = PageGrid.rowHeight(maxHeight)

        // The scroll container and the grid share one state, so the container follows the grid's
        // scroll position.
        val gridState = rememberLazyGridState()
        ScrollContainer(gridState, Modifier.fillMaxSize()) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                verticalArrangement = Arrangement.spacedBy(PageGrid.gap),
                horizontalArrangement = Arrangement.spacedBy(PageGrid.gap),
            ) {
                // The key joins the provider id and path, so the same path under two providers
                // stays distinct. Lazy grid keys must be unique, and stable keys keep item state
                // tied to its entry when the list changes.
                items(entries, key = { it.provider.id + ":" + it.path }) { entry ->
                    ReplayGridCard(
                        entry, entry.path == selected?.path, rowHeight,
                        { onSelect(entry) }, { onWatch(entry) },
                    )
                }
            }
        }
    }
}

/** One cell of the replay grid: the replay's card at the grid's row height. */
@Composable
private fun ReplayGridCard(entry: ReplayEntry, selected: Boolean, rowHeight: Dp, onSelect: () -> Unit, onWatch: () -> Unit) =
    ReplayCard(entry, selected, { onSelect() }, { onWatch() }, Modifier.fillMaxWidth().height(rowHeight))
