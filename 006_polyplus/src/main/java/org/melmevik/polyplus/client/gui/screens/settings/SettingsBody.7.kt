package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Select
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/** Minimum height of a setting row. */
private val RowMinHeight = 34.dp
/** Maximum width of a [Select] in a row. */
private val SelectWidth = 240.dp

@Composable
private fun ChoiceRow(row: SettingRow, label: String, kind: SettingKind.Choice, changed: () -> Unit) {
    val theme = OneConfigTheme.current
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = RowMinHeight).padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes the remaining width and is cut to one line, so the select is never
        // pushed off the row.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = theme.textColor,
            style = theme.typography.body,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Options are passed as indices, so two equal labels stay distinct and the pick is written
        // back as an index; an out-of-range index shows as empty text. The select is disabled when
        // the row is disabled or there are fewer than two options.
        Select(
            selected = kind.selected,
            options = kind.options.indices.toList(),
            onSelected = remember(kind, changed) { { i: Int -> kind.selected = i; changed() } },
            modifier = Modifier.widthIn(max = SelectWidth),
            itemText = remember(kind) { { i: Int -> kind.options.getOrElse(i) { "" } } },
            enabled = row.enabled && kind.options.size > 1,
            accessibilityLabel = label,
        )
    }
}
