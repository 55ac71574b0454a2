package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.Segmented

/** Draws a setting's label above a segmented choice control. */
@Composable
private fun SegmentRow(row: SettingRow, label: String, kind: SettingKind.Choice, changed: () -> Unit) {
    val theme = OneConfigTheme.current
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = theme.textColor, style = theme.typography.body, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        // Segments carry option indices; empty options give no segments.
        val indices = kind.options.indices.toList()
        // Keyed on both kind and changed, so a new setting or callback rebuilds the lambda. The
        // selection is stored before changed() runs, so the callback sees the new value.
        val select = remember(kind, changed) {
            { i: Int -> kind.selected = i; changed() }
        }
        // An index outside the options list gets an empty label instead of throwing.
        val name = remember(kind) { { i: Int -> kind.options.getOrElse(i) { "" } } }
        Segmented(indices, kind.selected, select, labelOf = name, enabled = row.enabled)
    }
}
