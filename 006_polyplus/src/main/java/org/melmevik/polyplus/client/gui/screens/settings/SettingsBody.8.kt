package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.Segmented

// ── colours ──
private val SectionLabel = Color(0xFF7E8696)
private val RowBg = Color(0xFF171C23)
private val RowDivider = Color(0xFF222934)
private val RowTextDisabled = Color(0xFF5A606C)

// Minimum height shared by the setting rows.
private val RowMinHeight = 58.dp
/** Width of the inlined segment-style picker. */
private val InlineSegmentWidth = 220.dp

/**
 * Shows a choice setting as a label plus an inline segmented picker that follows row.enabled.
 */
@Composable
private fun InlineSegmentRow(row: SettingRow, label: String, kind: SettingKind.Choice, changed: () -> Unit) {
    val t = OneConfigTheme.current
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = RowMinHeight).padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the label whatever width the fixed 220dp picker leaves, so a long label
        // is cut to one line with an ellipsis instead of squeezing the picker.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = t.textColor,
            style = t.typography.body,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Options are passed as indices and labelled from kind.options, so selection is by
        // position. The callbacks are remembered per kind and changed to stay stable across
        // recompositions. kind.onSelect runs before changed(), so the change notice sees the new
        // value.
        Segmented(
            options = kind.options.indices.toList(),
            selected = kind.selected,
            onSelect = remember(kind, changed) { { i: Int -> kind.onSelect(i); changed() } },
            modifier = Modifier.width(InlineSegmentWidth),
            label = remember(kind) { { i: Int -> kind.options[i] } },
            enabled = row.enabled,
        )
    }
}

private data class ConfirmSpec(val title: String, val body: String, val confirm: String, val destructive: Boolean)
