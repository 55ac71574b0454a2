package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeader
import org.melmevik.polyplus.client.gui.lobbyshell.card

/**
 * Vertical gap between lines; ColumnGap spaces controls within one line.
 */
private val RowGap = 4.dp

private val ColumnGap = 8.dp

/** A section card: title up top, its rows laid out in [columns] columns below. */
@Composable
fun SectionBlock(section: SettingSection, columns: Int, changed: () -> Unit) {
    // An empty section draws nothing at all, not even its header, so no bare card is left on
    // screen.
    if (section.rows.isEmpty()) return
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SectionHeader(section.title, Modifier.padding(start = 4.dp), contentPadding = PaddingValues(0.dp))
        Column(
            // Rows fill the card and each control lays out from the start.
            Modifier
                .fillMaxWidth()
                .card(14.dp)
                .padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(RowGap),
            horizontalAlignment = Alignment.Start,
        ) {
            lines(section.rows, columns).forEach { line ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(ColumnGap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Keying by row.key keeps each control's remembered state with its own setting
                    // when rows move between lines, such as when the column count changes. Equal
                    // weights split the line evenly among controls.
                    line.forEach { row -> Box(Modifier.weight(1f)) { key(row.key) { SettingControl(row, changed) } } }
                    // Pad a short line out so its control keeps a full column's width.
                    if (!line.first().wide) repeat(columns - line.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
