package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.gui.lobbyshell.PanelToggle

// Minimum height of a setting row's control.
private val RowMinHeight = 32.dp

/** The control, with the reset button alongside when the row has one. */
@Composable
private fun SettingControlContent(row: SettingRow, changed: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight makes the control take the remaining width, so the reset button keeps its
        // natural size at the end.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            SettingKindControl(row, changed)
        }
        // Rows without a reset action show no button.
        row.reset?.let { reset -> ResetButton(reset, row.enabled, changed) }
    }
}

/** The kind-specific control (toggle / choice / range) with its own row-level layout decisions. */
@Composable
private fun SettingKindContent(row: SettingRow, label: String, changed: () -> Unit) {
    when (val kind = row.kind) {
        is SettingKind.Toggle -> {
            val on = kind.on
            // Keyed on kind and changed, so the lambda is rebuilt only when either one changes.
            // The value is set before changed() runs, so the callback sees the new state.
            val onChange = remember(kind, changed) {
                { value: Boolean ->
                    kind.set(value)
                    changed()
                }
            }
            PanelToggle(label, on, onChange, Modifier.heightIn(min = RowMinHeight), enabled = row.enabled)
        }

        is SettingKind.Choice -> {
            // Order matters: a wide row with up to 5 options takes the full segment row even when
            // it would also fit inline. For example, a wide row with 2 short options uses
            // SegmentRow. Otherwise, 2 options of at most 10 characters each go inline, and
            // everything else falls back to a dropdown.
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
    // An out-of-range index yields an empty label rather than throwing.
    val optionLabel = remember(kind) {
        { index: Int -> kind.options.getOrElse(index) { "" } }
    }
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
    PanelInlineSegmentRow(label, optionLabel, selected, kind.options.size, onSelect, Modifier.heightIn(min = RowMinHeight), enabled = row.enabled)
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
    PanelSegmentRow(label, selected, kind.options.size, segmentLabel, onSelect, Modifier.heightIn(min = RowMinHeight), enabled = row.enabled)
}
