package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.minecraft.client.gui.screens.Screen
import org.melmevik.polyplus.client.gui.lobbyshell.PanelSlider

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
    // Keyed on kind only; dragState comes from a keyless remember, so the captured state object
    // stays the same across recompositions.
    val onValueChange = remember(kind) { { vv: Float -> rangeRowValueChanged(kind, dragState, vv) } }
    val onFinished = remember(kind, changed) { { rangeRowFinished(kind, changed, dragState) } }
    Box(
        Modifier.fillMaxWidth().heightIn(min = RowMinHeight).padding(vertical = 4.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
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
    // chunked needs a positive column count and throws otherwise. Five pending rows with 2 columns
    // give lines of 2, 2 and 1; an empty list adds nothing.
    pending.chunked(columns).forEach(out::add)
    // chunked returns new lists, so clearing afterwards leaves the added lines intact and keeps
    // the same rows from being flushed twice.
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
    // Both branches start from an empty query and no focus key.
    queryDelegate.value = ""; focus.key = null
    if (external != null) {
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
        // One remembered tab per node id; a later pick replaces the earlier one.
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
    val external = hit.tab.entry.external
    // The query is cleared even when the hit opens an external screen.
    queryDelegate.value = ""
    if (external != null) {
        external.invoke(leaving())
    } else {
        // Select the entry, remember the hit's tab and hand the hit's search focus down.
        categoryDelegate.value = hit.node.id
        tabs.put(hit.node.id, hit.tab.id)
        // A hit without an item clears both the search query and the focus key.
        focus.query = hit.item?.query; focus.key = hit.item?.focus
    }
}

/**
 * Input is cut to its first 64 characters; shorter input is stored unchanged.
 */
private fun onQueryChanged(
    queryDelegate: MutableState<String>,
    it: String,
) { queryDelegate.value = it.take(64) }

@Composable
private fun ColumnScope.settingsCategoryContent(
    node: SettingsNode,
    tab: SettingsTab,
    pick: (SettingsTab) -> Unit,
    leaving: () -> Screen,
) { CategoryContent(node, tab, pick, leaving) }

private fun categoryTabPicked(
    node: SettingsNode,
    pick: (SettingsTab) -> Unit,
    id: String,
) { node.tabs.find { it.id == id }?.let { pick(it) } }
