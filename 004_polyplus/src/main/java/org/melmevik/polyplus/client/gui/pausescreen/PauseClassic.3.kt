package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Parent of the buttons, when part is hidden the others FILL its space. */
@Composable
private fun ClassicRow(
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(CLASSIC_BUTTON),
        horizontalArrangement = Arrangement.spacedBy(CLASSIC_GAP),
        verticalAlignment = Alignment.Top,
        content = content,
    )
}

/** A Classic button that fills its share of the row and fires the [entry]'s press; nothing for a null entry. */
@Composable
private fun RowScope.EntryButton(entry: PauseEntry?) {
    // A null entry emits nothing, so it takes neither weight nor a gap, and the remaining buttons
    // split the row.
    entry ?: return
    // Each button has weight 1f, so three buttons each get a third of the width left after gaps,
    // and two get half.
    ClassicButton(
        label = entry.label,
        modifier = Modifier.weight(1f),
        enabled = entry.enabled,
        tooltip = entry.tooltip,
        onClick = entry.press,
    )
}
