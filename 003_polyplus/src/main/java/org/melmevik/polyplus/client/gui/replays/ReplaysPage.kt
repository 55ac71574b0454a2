/*
 * Builds the lobby's replays page: a left column with a header, an optional strip for the first
 * replay and a body, plus a details panel on the right. All replay data comes from ReplayLibrary:
 * its entries, its providers and its loading, loaded and failed flags. Search text and the
 * provider tab live in a ReplaysView that stays for as long as the page is composed. The caller
 * owns the selection; the page only reports clicks through onSelect and onWatch. The library is
 * reloaded once, when the page enters composition.
 */
package org.melmevik.polyplus.client.gui.replays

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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.ContextMenuHost
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.lobbyshell.EmptyState
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.PageGrid
import org.melmevik.polyplus.client.gui.lobbyshell.NoMatchState
import org.melmevik.polyplus.client.gui.lobbyshell.PageHeader
import org.melmevik.polyplus.client.gui.lobbyshell.UnderlineTabs
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.compat.replay.ReplayEntry

@Composable
fun ReplaysPage(
    selected: ReplayEntry?,
    onBack: () -> Unit,
    onSelect: (ReplayEntry) -> Unit,
    onWatch: (ReplayEntry) -> Unit,
) {
    // Returning before remember and LaunchedEffect means a disabled library draws nothing and
    // never triggers a reload.
    if (!ReplayLibrary.enabled) return
    // remember keeps one ReplaysView across recompositions, so the query and tab survive redraws
    // but reset once the page leaves composition.
    val view = remember { ReplaysView() }

    // The Unit key makes this run once per entry into composition, not on every recomposition
    // triggered by the library's own state changes.
    LaunchedEffect(Unit) { ReplayLibrary.reload() }
    ContextMenuHost {
        Row(
            Modifier.fillMaxSize()
                .padding(start = LobbyLayout.margin, top = LobbyLayout.top, end = LobbyLayout.margin),
            horizontalArrangement = Arrangement.spacedBy(LobbyLayout.gap),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                Modifier.weight(1f).fillMaxHeight().padding(bottom = LobbyLayout.pageBottom),
                verticalArrangement = Arrangement.spacedBy(PageGrid.gap),
                horizontalAlignment = Alignment.Start,
            ) {
                ReplaysHeader(view, onBack)
                // The first entry is treated as the latest. The strip shows it only while the view
                // is not narrowed, and ReplaysBody then drops that same object from the grid so it
                // never appears twice.
                val latest = ReplayLibrary.entries.firstOrNull()
                if (latest != null && !view.narrowed) {
                    // The highlight compares paths rather than object identity, so a reloaded
                    // entry with the same path still shows as selected.
                    LatestReplayStrip(latest, latest.path == selected?.path, onSelect, onWatch)
                }
                ReplaysBody(view, latest, selected, onSelect, onWatch, Modifier.weight(1f).fillMaxWidth())
            }
            // The details panel is always laid out at a fixed width, even when selected is null.
            ReplayDetailsPanel(
                selected,
                onWatch,
                Modifier.width(LobbyLayout.unitWidth).fillMaxHeight().padding(bottom = LobbyLayout.rightColumnBottom),
            )
        }
    }
}

@Composable
private fun ReplaysHeader(view: ReplaysView, onBack: () -> Unit) {
    val providers = ReplayLibrary.providers
    // focus may be null. In that case the header offers one browser button per provider instead of
    // the folder and browser pair for a single provider.
    val focus = view.provider(providers)
    PageHeader(
        title = "Replays",
        query = view.query,
        onQueryChange = { view.query = it },
        searchLabel = "Search replays",
        onBack = onBack,
        tabs = if (providers.size > 1)
            ({
                // The "All" tab carries a null id, so choosing it clears view.providerId. Tabs are
                // only built when more than one provider exists.
                val tabs = buildList {
                    add(TabItem(null, "All"))
                    providers.forEach { add(TabItem(it.id, it.name)) }
                }
                UnderlineTabs(tabs, view.providerId) { view.providerId = it }
            }) else null,
    ) {
        // This retry shows only for a partial failure where some entries loaded; with no entries
        // at all, the body's failure state carries its own retry button.
        if (ReplayLibrary.failed && ReplayLibrary.entries.isNotEmpty()) {
            TextButton(
                text = "Some replays didn't load. Try again",
                icon = null,
                modifier = Modifier.height(BUTTON_HEIGHT),
                style = ButtonStyle.Secondary,
                shadow = true,
                onClick = { ReplayLibrary.reload() },
            )
        }
        if (focus != null) {
            TextButton(
                text = "Open folder",
                icon = themedIcon("assets/polyplus/mainmenu/link-external-01.svg"),
                modifier = Modifier.height(BUTTON_HEIGHT),
                style = ButtonStyle.Secondary,
                shadow = true,
                onClick = { openFolderSafely(focus) },
            )
            TextButton(
                text = "Open ${focus.name}",
                icon = themedIcon("assets/polyplus/mainmenu/video-recorder.svg"),
                modifier = Modifier.height(BUTTON_HEIGHT),
                style = ButtonStyle.Secondary,
                shadow = true,
                onClick = { openBrowserSafely(focus) },
            )
        } else {
            providers.forEach { provider ->
                TextButton(
                    text = "Open ${provider.name}",
                    icon = themedIcon("assets/polyplus/mainmenu/video-recorder.svg"),
                    modifier = Modifier.height(BUTTON_HEIGHT),
                    style = ButtonStyle.Secondary,
                    shadow = true,
                    onClick = { openBrowserSafely(provider) },
                )
            }
        }
    }
}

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
        // Branch order matters. Loading is checked first, so an empty list shows "Loading replays"
        // during a reload even if failed is still set from an earlier attempt. Example: entries
        // empty, loading true, failed true gives the loading message.
        entries.isEmpty() && (ReplayLibrary.loading || !ReplayLibrary.loaded) ->
            EmptyState("Loading replays", modifier.panel())

        entries.isEmpty() && ReplayLibrary.failed ->
            EmptyState(
                "Couldn't load replays",
                modifier.panel(),
                "Your replay folder couldn't be read.",
            ) {
                TextButton(
                    text = "Try again",
                    icon = null,
                    modifier = Modifier.height(BUTTON_HEIGHT),
                    style = ButtonStyle.Primary,
                    shadow = true,
                    onClick = { ReplayLibrary.reload() },
                )
            }

        // Reached only when loading has finished without failure and the list is still empty.
        entries.isEmpty() ->
            EmptyState(
                "No replays yet",
                modifier.panel(),
                "Start recording from the pause menu.",
            ) {
                // The folder button appears only when the view resolves a provider; otherwise the
                // empty state has no action.
                view.provider(ReplayLibrary.providers)?.let { folder ->
                    TextButton(
                        text = "Open folder",
                        icon = themedIcon("assets/polyplus/mainmenu/link-external-01.svg"),
                        modifier = Modifier.height(BUTTON_HEIGHT),
                        style = ButtonStyle.Primary,
                        shadow = true,
                        onClick = { openFolderSafely(folder) },
                    )
                }
            }

        else -> {
            val matching = view.matching(entries)
            // Unless the view is narrowed, the latest replay already shows in
            // the strip above, so the grid skips it.
            val grid = if (view.narrowed) matching else matching.filter { it !== latest }
            when {
                // Example: with one replay and no search or tab, that replay is the latest, the
                // grid ends up empty and the final branch shows "No other replays".
                grid.isNotEmpty() -> ReplayGrid(grid, selected, onSelect, onWatch, modifier)
                view.narrowed ->
                    NoMatchState(
                        noun = "replays",
                        source = ReplayLibrary.providers.firstOrNull { it.id == view.providerId }?.name,
                        query = view.query,
                        modifier = modifier.panel(),
                    )
                else ->
                    EmptyState(
                        "No other replays",
                        modifier.panel(),
                        "Your latest replay is above.",
                    )
            }
        }
    }
}

@Composable
private fun ReplayGrid(
    entries: List<ReplayEntry>,
    selected: ReplayEntry?,
    onSelect: (ReplayEntry) -> Unit,
    onWatch: (ReplayEntry) -> Unit,
    modifier: Modifier,
) {
    BoxWithConstraints(modifier) {
        // The row height is derived from the height the grid is actually given, so rows scale with
        // the space left after the header and strip.
        val rowHeight = PageGrid.rowHeight(maxHeight)
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(PageGrid.gap),
            horizontalArrangement = Arrangement.spacedBy(PageGrid.gap),
        ) {
            items(
                entries,
                key = { it.provider.id + ":" + it.path },
            ) { entry ->
                ReplayGridItem(entry, selected, onSelect, onWatch, rowHeight)
            }
        }
    }
}
