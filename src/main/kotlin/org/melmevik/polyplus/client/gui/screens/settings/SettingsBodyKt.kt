/*
 * Builds the settings screen body in Compose: a left column with a search field and a rail of
 * categories, and on the right either the selected category's content or search results.
 * SettingsBody holds the browsing state (category, a per-node map of remembered tabs, the query
 * and a SettingsFocus) and resolves it against the node list on every composition, preferring
 * entries that have no external screen. Navigation callbacks record the current selection in
 * SettingsMemory before the parent screen is produced, so the selection can be restored later. The
 * row composables choose a control for each SettingKind and send every change through the kind's
 * setter and then the changed callback. Range sliders keep a local drag value until the drag ends,
 * then save through SettingsPlatform.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.minecraft.client.gui.screens.Screen
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.Divider
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.SearchField
import org.melmevik.polyplus.client.utils.ClientPlatform
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.melmevik.polyplus.client.gui.lobbyshell.PanelSlider
import org.melmevik.polyplus.client.gui.lobbyshell.PanelToggle

/**
 * Fixed width of the left column that holds the search field and the rail.
 */
private val RailWidth = 212.dp

private val RailRowHeight = 36.dp

private val TabGap = 14.dp

/**
 * Minimum height of the box around a range slider in RangeRow.
 */
private val RowMinHeight = 44.dp

private val SelectWidth = 190.dp

private val InlineSegmentWidth = 150.dp

private const val INLINE_SEGMENT_CHARS = 10

private val TwoColumnWidth = 620.dp

private val SectionGap = 20.dp

private val RowGap = 2.dp

private val ColumnGap = 8.dp

private const val SEGMENT_LIMIT = 5

private const val REFRESH_MILLIS = 500L

private const val MAX_QUERY = 64

private const val FOCUS_SETTLE_MILLIS = 150L

private const val FOCUS_HOLD_MILLIS = 2500L

private const val FOCUS_ALPHA = 0.14f

private const val ACTION_FOCUS = "action:"

private const val WORLD_OPTIONS_ID = "minecraft:worldoptions"

/**
 * The settings browser rendered as a body: a search field and a [SettingsRail] on the left and the
 * selected node's content on the right, split by a divider.
 *
 * @param parent supplies the screen to return to; invoked anew each time the body is left.
 */
@Composable
fun SettingsBody(parent: () -> Screen, modifier: Modifier = Modifier) {
    // Built once and kept while this body stays in composition.
    val nodes = remember { SettingsPages.nodes(builtInEntries(), trailingEntries()) }
    // Read only once, to seed the category and tab state below.
    val restored = remember { resolve(nodes, SettingsMemory.restore(parent())) }
    var category by remember { mutableStateOf(restored.category) }
    // Remembered tab ids keyed by node id, so each category reopens on the tab last picked in it;
    // seeded with the restored tab when there is one.
    val tabs = remember {
        mutableStateMapOf<String, String>().also { memory ->
            restored.tab?.let { memory[restored.category] = it }
        }
    }
    var query by remember { mutableStateOf("") }
    val focus = remember { SettingsFocus() }

    // If category names no node, the first node without an external screen is used, then the first
    // node at all; nodes.first() throws on an empty list.
    val node = nodes.firstOrNull { it.id == category } ?: nodes.firstOrNull { it.entry.external == null } ?: nodes.first()
    // A remembered tab counts only if it still exists and is not external; for example, a
    // remembered tab that is now external falls through to the first non-external tab, else the
    // first tab.
    val tab = node.tabs.firstOrNull { it.id == tabs[node.id] && it.entry.external == null }
        ?: node.tabs.firstOrNull { it.entry.external == null }
        ?: node.tabs.first()

    // Produces the parent screen and records the current node and tab as the selection to return
    // to. It is rebuilt when parent, node or tab change, so it always records the selection being
    // shown.
    val leaving = remember(parent, node, tab) {
        {
            val screen = parent()
            SettingsMemory.leaving(SettingsSelection(node.id, tab.id), screen)
            screen
        }
    }

    val selection = SettingsSelection(node.id, tab.id)
    // Screen captured at first composition; it is the key under which this body is reported as
    // showing and later as hidden.
    val shown = remember { ClientPlatform.currentScreen() }
    // Runs after every successful composition, so SettingsMemory holds the latest selection for
    // the captured screen.
    SideEffect { SettingsMemory.showing(shown, parent(), selection) }
    // Clears that record when the body leaves composition.
    DisposableEffect(shown) { onDispose { SettingsMemory.hidden(shown) } }

    // External entries open their own screen, given the parent screen from leaving(). Other
    // entries clear the search, switch category and drop any pending focus key.
    val activate = remember(focus, leaving) {
        { entry: SettingsEntry ->
            val external = entry.external
            if (external != null) {
                external(leaving())
            } else {
                query = ""
                category = entry.id
                focus.key = null
            }
        }
    }
    // leaving() is called only to record the selection; the screen it returns is discarded here.
    val pick = remember(leaving, node) { { picked: SettingsTab -> leaving(); tabs[node.id] = picked.id } }
    // A hit switches to its node and tab, closes the search and passes the item's query and focus
    // key to SettingsFocus for the category content.
    val open = remember(leaving, focus) {
        { hit: SettingsHit ->
            leaving()
            tabs[hit.node.id] = hit.tab.id
            category = hit.node.id
            query = ""
            focus.query = hit.item?.query; focus.key = hit.item?.focus
        }
    }

    // A query of only whitespace counts as not searching.
    val searching = !query.isBlank()
    if (searching) {
        // Composed only while searching, so Escape clears the query then and is not captured here
        // otherwise.
        EscapeCloses { query = "" }
    }

    Row(
        modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            Modifier.width(RailWidth).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            SearchField(query, { query = it }, Modifier.fillMaxWidth(), "Search settings", size = ControlSize.Regular)
            // While searching the rail gets an empty selected id, which matches no node, so no
            // category shows as selected.
            SettingsRail(
                nodes.map { it.entry },
                selected = if (searching) "" else node.id,
                activate = activate,
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        }
        Divider(vertical = true)
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // While searching, the page stays composed but unplaced; the results take its place.
            Column(Modifier.fillMaxSize().then(if (searching) Modifier.unplaced() else Modifier)) {
                // The category content reads the shared focus through LocalSettingsFocus.
                CompositionLocalProvider(LocalSettingsFocus provides focus) {
                    settingsCategoryContent(node, tab, pick, leaving)
                }
            }
            if (searching) {
                // The index is rebuilt only when nodes change; filtering reruns on each query
                // change.
                val index = remember(nodes) { SettingsSearch.index(nodes, parent) }
                val hits = remember(index, query) { SettingsSearch.filter(index, query) }
                SettingsSearchResults(hits, open)
            }
        }
    }
}

/**
 * A slider row for a range setting: shows the local drag value while dragging, the setting's
 * value otherwise.
 */
@Composable
private fun RangeRow(
    row: SettingRow,
    label: String,
    kind: SettingKind.Range,
    changed: () -> Unit,
) {
    // In-progress drag value; null while not dragging.
    val dragState = remember { mutableStateOf<Float?>(null) }
    // Keyed on kind, so a different setting gets fresh callbacks; both callbacks share the same
    // remembered dragState.
    val onValueChange = remember(kind) { onRangeValueChange(kind, dragState) }
    val onFinished = remember(kind, changed) { onRangeValueChangeFinished(kind, changed, dragState) }
    Box(
        Modifier.fillMaxWidth().heightIn(min = RowMinHeight).padding(vertical = 4.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Falls back to the setting's own value whenever no drag is in progress.
        PanelSlider(
            label = label,
            value = dragState.value ?: kind.value,
            onValueChange = onValueChange,
            onValueChangeFinished = onFinished,
            range = kind.range,
            step = kind.step,
            valueText = kind.text,
            enabled = row.enabled,
        )
    }
}

/** Flush [pending] into rows of at most [columns], in order. */
private fun flushLines(
    pending: MutableList<SettingRow>,
    columns: Int,
    out: MutableList<List<SettingRow>>,
) {
    // chunked needs columns above zero or it throws; for example, 5 pending rows with columns 2
    // give lines of 2, 2 and 1. Clearing afterwards lets the caller refill the same pending list.
    pending.chunked(columns).forEach(out::add)
    pending.clear()
}

private fun DisposableEffectScope.settingsBodyDisposable(shown: Screen): DisposableEffectResult {
    return onDispose {
    }
}

/** An entry picked in the category list; external entries open their own screen instead. */
private fun onEntryChosen(
    focus: SettingsFocus,
    leaving: () -> Screen,
    queryDelegate: MutableState<String>,
    categoryDelegate: MutableState<String>,
    entry: SettingsEntry,
) {
    // Read before the state writes below.
    val external = entry.external
    // Cleared before the branch, so the query and focus key reset for external entries as well.
    queryDelegate.value = ""; focus.key = null
    if (external != null) {
        // leaving() also records the current selection before the external screen opens.
        external.invoke(leaving())
    } else {
        categoryDelegate.value = entry.id
    }
}

private fun onTabPicked(
    leaving: () -> Screen,
    tabs: SnapshotStateMap<String, String>,
    node: SettingsNode,
    picked: SettingsTab,
) {
    // External tabs open their own screen and are never remembered as the node's tab.
    val external = picked.entry.external
    if (external != null) {
        external.invoke(leaving())
    } else {
        // The stored id is checked again when the shown tab is resolved, so a tab that later
        // disappears is skipped.
        tabs.put(node.id, picked.id)
    }
}

private fun onSearchHit(
    leaving: () -> Screen,
    tabs: SnapshotStateMap<String, String>,
    focus: SettingsFocus,
    queryDelegate: MutableState<String>,
    categoryDelegate: MutableState<String>,
    hit: SettingsHit,
) {
    // Whether the hit opens externally is decided by its tab's entry, not by its node.
    val external = hit.tab.entry.external
    // Cleared in both branches.
    queryDelegate.value = ""
    if (external != null) {
        external.invoke(leaving())
    } else {
        // Select the entry, remember the hit's tab and hand the hit's search focus down.
        categoryDelegate.value = hit.node.id
        tabs.put(hit.node.id, hit.tab.id)
        focus.query = hit.item?.query; focus.key = hit.item?.focus
    }
}

/**
 * Keeps at most the first 64 characters; a 70-character paste is cut to 64, and shorter input is
 * kept whole.
 */
private fun onQueryChanged(
    queryDelegate: MutableState<String>,
    it: String,
) { queryDelegate.value = it.take(64) }

/**
 * Passes the caller's ColumnScope on to CategoryContent.
 */
@Composable
private fun ColumnScope.settingsCategoryContent(
    node: SettingsNode,
    tab: SettingsTab,
    pick: (SettingsTab) -> Unit,
    leaving: () -> Screen,
) { CategoryContent(node, tab, pick, leaving) }

/**
 * Picks the first tab whose id matches; an unknown id does nothing.
 */
internal fun categoryTabPicked(
    node: SettingsNode,
    pick: (SettingsTab) -> Unit,
    id: String,
) { node.tabs.find { it.id == id }?.let { pick(it) } }

// Minimum height of a setting row's control.
private val RowMinHeight_4 = 32.dp

/** The control, with the reset button alongside when the row has one. */
@Composable
internal fun SettingControlContent(row: SettingRow, changed: () -> Unit) {
    // The control takes the remaining width; the reset button, when the row has one, keeps its own
    // size on the right.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            SettingKindControl(row, changed)
        }
        // The reset button also gets changed, so a reset is reported like any other edit.
        row.reset?.let { reset -> ResetButton(reset, row.enabled, changed) }
    }
}

/** The kind-specific control (toggle / choice / range) with its own row-level layout decisions. */
@Composable
internal fun SettingKindContent(row: SettingRow, label: String, changed: () -> Unit) {
    when (val kind = row.kind) {
        is SettingKind.Toggle -> {
            val on = kind.on
            // Writes through to the setting, then reports the change; rebuilt when kind or changed
            // change.
            val onChange = remember(kind, changed) {
                { value: Boolean ->
                    kind.set(value)
                    changed()
                }
            }
            PanelToggle(label, on, onChange, Modifier.heightIn(min = RowMinHeight_4), enabled = row.enabled)
        }

        is SettingKind.Choice -> {
            // The order of checks matters: a wide row with up to 5 options always gets segments,
            // even with 2 short labels. A row that is not wide with options such as "On"/"Off"
            // goes inline. Three options, or 2 where one is longer than 10 characters, fall to the
            // dropdown.
            if (row.wide && kind.options.size <= 5) {
                SegmentRow(row, label, kind, changed)
            } else if (kind.options.size == 2 && kind.options.all { it.length <= 10 }) {
                InlineSegmentRow(row, label, kind, changed)
            } else {
                ChoiceRow(row, label, kind, changed)
            }
        }

        is SettingKind.Range -> RangeRow(row, label, kind, changed)
    }
}

@Composable
private fun ChoiceRow(row: SettingRow, label: String, kind: SettingKind.Choice, changed: () -> Unit) {
    val selected = kind.selected
    val onSelect = remember(kind, changed) {
        { index: Int ->
            kind.select(index)
            changed()
        }
    }
    // An index outside the options gives an empty label instead of throwing.
    val optionLabel = remember(kind) {
        { index: Int -> kind.options.getOrElse(index) { "" } }
    }
    // The dropdown gets the option count and a label lookup rather than the list itself.
    PanelDropdown(label, optionLabel, selected, kind.options.size, onSelect, enabled = row.enabled)
}

/** A 2-option choice with short labels, shown inline as one segment control. */
@Composable
private fun InlineSegmentRow(row: SettingRow, label: String, kind: SettingKind.Choice, changed: () -> Unit) {
    val selected = kind.selected
    val onSelect = remember(kind, changed) {
        { index: Int ->
            kind.select(index)
            changed()
        }
    }
    val optionLabel = remember(kind) {
        { index: Int -> kind.options.getOrElse(index) { "" } }
    }
    PanelInlineSegmentRow(label, optionLabel, selected, kind.options.size, onSelect, Modifier.heightIn(min = RowMinHeight_4), enabled = row.enabled)
}

@Composable
private fun SegmentRow(row: SettingRow, label: String, kind: SettingKind.Choice, changed: () -> Unit) {
    val selected = kind.selected
    val onSelect = remember(kind, changed) {
        { index: Int ->
            kind.select(index)
            changed()
        }
    }
    val segmentLabel = remember(kind) {
        { index: Int -> kind.options.getOrElse(index) { "" } }
    }
    PanelSegmentRow(label, selected, kind.options.size, segmentLabel, onSelect, Modifier.heightIn(min = RowMinHeight_4), enabled = row.enabled)
}

// Called while the range slider is dragged: keeps the dragged value and applies it at once for live settings.
private fun onRangeValueChange(
    kind: SettingKind.Range,
    dragDelegate: MutableState<Float?>,
): (Float) -> Unit = { dragged ->
    dragDelegate.value = dragged
    if (kind.live) kind.set(dragged)
}

// Called when the drag ends: applies the last dragged value, clears it, saves and reports the change.
private fun onRangeValueChangeFinished(
    kind: SettingKind.Range,
    changed: () -> Unit,
    dragDelegate: MutableState<Float?>,
): () -> Unit = {
    dragDelegate.value?.let { kind.set(it) }
    dragDelegate.value = null
    SettingsPlatform.save()
    changed()
}
