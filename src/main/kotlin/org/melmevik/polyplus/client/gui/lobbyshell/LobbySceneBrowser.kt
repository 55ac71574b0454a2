/*
 * Draws the lobby scene browser: SceneBrowser reads a SceneBrowserState, the current party and the
 * stored captures, builds the visible rows with sceneItems and passes them to SceneList.
 * SceneTools swaps between a view bar (the sort and filter menu plus Select) and a selection bar
 * that acts on state.selected. Child composables write straight back into the shared
 * SceneBrowserState fields (query, filter, sort, selecting, selected, expanded, pending,
 * renaming). Deleting takes two steps: the selection bar only stages a SceneDeletion in
 * state.pending, and SceneBrowser then shows the confirm dialog, which clears deleted ids from the
 * selection and the expanded card.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.DropdownMenu
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.MenuEntry
import org.melmevik.oneconfig.api.ui.v1.components.MenuHeading
import org.melmevik.oneconfig.api.ui.v1.components.MenuRadioGroup
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.SearchField
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeader
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.kitDangerColor
import org.melmevik.polyplus.client.lobby.LobbyPacks
import org.melmevik.polyplus.client.lobby.LobbySceneEntry
import org.melmevik.polyplus.client.lobby.LobbySceneStore
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyScene

/**
 * The scene browser: a search field, the tool row and the scene list, plus the delete and rename dialogs.
 */
@Composable
internal fun SceneBrowser(state: SceneBrowserState, modifier: Modifier = Modifier) {
    // A party member cannot pick the scene unless they keep their own backdrop.
    val party by PartyRepository.party.collectAsState()
    // canPick is passed down to every scene card, and when false it also shows the leader note
    // above the list.
    val canPick = !PartyScene.isMember(party) || PartyScene.keepOwnBackdrop

    // Reading the pack revision here lets it serve as a remember key, so a pack change rebuilds
    // the list even when the captures and the query are unchanged.
    val revision = LobbyPacks.revision
    val captures = LobbySceneStore.captures
    // A new SceneQuery is built on each composition, but the remember below is keyed on its three
    // fields, so building it costs nothing.
    val query = SceneQuery(state.query, state.filter, state.sort)

    // Recompute only when the captures, the query or the pack revision change.
    val items = remember(captures, state.query, state.filter, state.sort, revision) {
        // sceneItems runs only when one of the five keys changes; otherwise the cached list is
        // reused.
        sceneItems(captures, query)
    }

    // A deleted scene must not stay selected, and a scene that is gone must not stay expanded.
    LaunchedEffect(captures) {
        // A hash set gives constant-time membership checks for the filtering below.
        val ids = captures.mapTo(HashSet()) { it.id }
        // state.selected is only written when a stale id is found, so an unchanged capture list
        // leaves the selection untouched.
        if (state.selected.any { it !in ids }) state.selected = state.selected.filterTo(HashSet()) { it in ids }
        val open = state.expanded
        // "automatic" and bundled scenes never appear in captures, so they are checked apart to
        // keep them from being collapsed by mistake.
        if (open != null && open != "automatic" && open !in ids) {
            if (LobbySceneStore.bundledScenes.none { it.id == open }) state.expanded = null
        }
    }

    // While select mode is on, Escape leaves it through the same leaveSelect path as the Cancel
    // button.
    if (state.selecting) EscapeCloses { state.leaveSelect() }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Input is cut to MAX_QUERY characters, so pasting 100 characters keeps only the first 64.
        SearchField(
            query = state.query,
            onValueChange = { state.query = it.take(MAX_QUERY) },
            placeholder = "Search scenes",
            modifier = Modifier.fillMaxWidth(),
            autoFocus = true,
            size = ControlSize.Regular,
        )

        // The tools get the full capture list, not the filtered items, so selection and filter
        // availability ignore the current search.
        SceneTools(state, captures)

        if (!canPick) {
            SceneNote("Your party leader picks the scene right now.")
        }

        // weight(1f) gives the list all the height left after the search field, the tools and the
        // note.
        SceneList(state, items, canPick, Modifier.weight(1f).fillMaxWidth())
    }

    // The dialogs are drawn outside the Column so they are not laid out among the rows; dismissing
    // clears state.pending, and after a deletion the deleted ids are removed from the selection
    // and the expanded card.
    state.pending?.let { pending ->
        DeletionConfirm(
            deletion = pending,
            onDeleted = {
                val gone = pending.entries.mapTo(HashSet()) { it.id }
                state.selected = state.selected - gone
                if (state.expanded in gone) state.expanded = null
            },
            onDismiss = { state.pending = null },
        )
    }
    // Closing the rename dialog clears state.renaming, which removes it on the next composition.
    state.renaming?.let { RenameSceneDialog(it) { state.renaming = null } }
}

/**
 * The tool row under the search field. Clicking Select swaps in a row of selection actions over the same space.
 */
@Composable
private fun SceneTools(state: SceneBrowserState, captures: List<LobbySceneEntry>) {
    // Both bars sit in a Row of fixed ToolHeight, so the 140 ms crossfade between them never moves
    // the list below.
    Crossfade(
        targetState = state.selecting,
        modifier = Modifier.fillMaxWidth(),
        animationSpec = Motion.finiteSpec(tween(140)),
        label = "Scene tools",
    ) { selecting ->
        Row(
            modifier = Modifier.fillMaxWidth().height(ToolHeight),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (selecting) SelectionBar(state, captures) else ViewBar(state, captures)
        }
    }
}

@Composable
private fun RowScope.ViewBar(state: SceneBrowserState, captures: List<LobbySceneEntry>) {
    // The menu trigger takes up whatever width the Select button leaves.
    SceneViewMenu(state, captures, Modifier.weight(1f))
    // Entering select mode collapses any expanded card first; the button is disabled while there
    // are no captures.
    TextButton(
        text = "Select",
        onClick = {
            state.expanded = null
            state.selecting = true
        },
        style = ControlStyle.Secondary,
        size = ControlSize.Regular,
        enabled = captures.isNotEmpty(),
    )
}

@Composable
private fun RowScope.SelectionBar(state: SceneBrowserState, captures: List<LobbySceneEntry>) {
    // picked is derived from the captures, so selected ids without a matching capture are ignored
    // in the count and the actions.
    val picked = captures.filter { it.id in state.selected }
    // true only when every picked scene is a favourite; with 3 picked and 2 favourites it is
    // false, so the button reads Favourite and marks all three.
    val favourites = picked.isNotEmpty() && picked.all { it.favourite }

    Text(
        if (picked.isEmpty()) "None selected" else "${picked.size} selected",
        modifier = Modifier.weight(1f).padding(start = 4.dp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = OneConfigTheme.current.typography.label,
        softWrap = false,
    )

    TextButton(
        text = if (favourites) "Unfavourite" else "Favourite",
        onClick = { LobbySceneStore.setFavourite(picked, !favourites) },
        style = ControlStyle.Secondary,
        size = ControlSize.Regular,
        enabled = picked.isNotEmpty(),
    )
    // This only stages the deletion; nothing is removed until the dialog in SceneBrowser confirms
    // it.
    TextButton(
        text = "Delete",
        onClick = {
            state.pending = SceneDeletion(
                title = "Delete ${plural(picked.size, "scene")}?",
                text = "They will be deleted from your computer. This can't be undone.",
                entries = picked,
            )
        },
        style = ControlStyle.DangerFilled,
        size = ControlSize.Regular,
        enabled = picked.isNotEmpty(),
        color = kitDangerColor,
    )
    // Leaves select mode through leaveSelect, the same call the Escape handler uses.
    TextButton(
        text = "Cancel",
        onClick = { state.leaveSelect() },
        style = ControlStyle.Secondary,
        size = ControlSize.Regular,
    )
}

/** The sort and filter dropdown; its trigger fills the given width. */
@Composable
private fun SceneViewMenu(
    state: SceneBrowserState,
    captures: List<LobbySceneEntry>,
    modifier: Modifier,
) {
    var open by remember { mutableStateOf(false) }
    val theme = OneConfigTheme.current

    // The filter label is left out for ALL, so the trigger shows only the sort label, or "filter,
    // sort" when a filter is active.
    val label = listOfNotNull(
        state.filter.takeIf { it != SceneFilter.ALL }?.label,
        state.sort.label,
    ).joinToString(", ")

    // The chevron turns 180 degrees while the menu is open and back to 0 when it closes.
    val chevron by Motion.animateFloatAsState(if (open) 180f else 0f, tween(140))

    // A filter that matches no capture is hidden, but ALL and the active filter always stay, so
    // the radio group always shows the current choice.
    val filters = SceneFilter.entries.filter { filter ->
        filter == SceneFilter.ALL || filter == state.filter || captures.any { filter.matches(it) }
    }

    val entries = listOf<MenuEntry>(
        MenuHeading("Show"),
        MenuRadioGroup(filters, state.filter, { it.label }, { state.filter = it }, false),
        MenuHeading("Sort"),
        MenuRadioGroup(SceneSort.entries, state.sort, { it.label }, { state.sort = it }, false),
    )

    // The Box anchors the dropdown to the trigger, so BelowStart places it under the button's
    // start edge.
    Box(modifier = modifier) {
        TextButton(
            text = label,
            onClick = { open = !open },
            modifier = Modifier.fillMaxWidth(),
            size = ControlSize.Regular,
            leadingContent = {
                Text("Sort", Modifier, color = theme.textColorSecondary, style = theme.typography.small)
            },
            trailingContent = {
                ThemedIcon(
                    "assets/polyplus/mainmenu/chevron-up.svg",
                    theme.textColor,
                    size = 14.dp,
                    modifier = Modifier.rotate(chevron),
                )
            },
            contentDescription = "Sort and filter, $label",
            expanded = open,
        )
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            entries = entries,
            placement = Placement.BelowStart,
        )
    }
}

@Composable
private fun SceneList(
    state: SceneBrowserState,
    items: List<SceneItem>,
    canPick: Boolean,
    modifier: Modifier,
) {
    // The lazy list state comes from SceneBrowserState and is shared by ScrollContainer and
    // LazyColumn, so the scrollbar follows the same list.
    val list = state.list
    Box(modifier = modifier) {
        // With no items at all, an empty-state message replaces the list and return@Box skips
        // building the scroll container.
        if (items.isEmpty()) {
            EmptyState("Nothing matches", Modifier.fillMaxSize(), "Try another search or filter.")
            return@Box
        }

        ScrollContainer(list, Modifier.fillMaxSize(), horizontal = false, vertical = true) {
            LazyColumn(
                state = list,
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keys come from each item's key, so rows keep their identity and remembered state
                // when sorting or filtering reorders them.
                items(items.size, key = { items[it].key }) { index ->
                    SceneListItem(state, items[index], canPick)
                }
            }
        }
    }
}

@Composable
internal fun SceneListItem(state: SceneBrowserState, item: SceneItem, canPick: Boolean) {
    // Automatic is drawn as a SceneCard with a null entry, while a Scene item passes its capture
    // entry.
    when (item) {
        is SceneItem.Header -> {
            SectionHeader(item.title, Modifier.padding(start = 4.dp, top = 10.dp), uppercase = true)
        }

        // NoCaptures renders a muted hint row in place of scene cards.
        SceneItem.NoCaptures -> {
            Box(Modifier.padding(horizontal = 4.dp)) {
                SceneNote(
                    "Good spots are saved here after you play your worlds.",
                    OneConfigTheme.current.mutedText,
                )
            }
        }

        SceneItem.Automatic -> SceneCard(state, null, canPick)

        is SceneItem.Scene -> SceneCard(state, item.entry, canPick)
    }
}

/**
 * Shared by both tool bars so that swapping between them keeps the same height.
 */
private val ToolHeight: Dp = 34.dp

/**
 * Upper bound on search input length, applied in the SearchField's onValueChange.
 */
private const val MAX_QUERY = 64
