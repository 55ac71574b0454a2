package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Select
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.Segmented
import org.melmevik.polyplus.client.gui.lobbyshell.card

// The choice rows of a settings panel: the options are indices 0 until [count], named by a label
// function, and a pick reports its index.

/** A label with a dropdown of the options at the row's end. */
@Composable
fun PanelDropdown(label: String, optionLabel: (Int) -> String, selected: Int, count: Int, onSelect: (Int) -> Unit, enabled: Boolean = true) {
    PanelChoiceLabel(label, Modifier) {
        Select(selected, (0 until count).toList(), onSelect, Modifier.widthIn(max = 240.dp), label = optionLabel, enabled = enabled && count > 1)
    }
}

/** A label with the options as one segment control beside it. */
@Composable
fun PanelInlineSegmentRow(
    label: String, optionLabel: (Int) -> String, selected: Int, count: Int, onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier, enabled: Boolean = true,
) {
    PanelChoiceLabel(label, modifier) {
        Segmented((0 until count).toList(), selected, onSelect, Modifier.width(220.dp), optionLabel, enabled)
    }
}

/** A label above the options as a full-width segment control. */
@Composable
fun PanelSegmentRow(
    label: String, selected: Int, count: Int, segmentLabel: (Int) -> String, onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier, enabled: Boolean = true,
) {
    val theme = OneConfigTheme.current
    Column(modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, color = theme.textColor, style = theme.typography.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Segmented((0 until count).toList(), selected, onSelect, Modifier.fillMaxWidth(), segmentLabel, enabled)
    }
}

@Composable
private fun PanelChoiceLabel(label: String, modifier: Modifier, control: @Composable () -> Unit) {
    val theme = OneConfigTheme.current
    Row(
        modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = theme.textColor, style = theme.typography.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
        control()
    }
}

/** A group of panel rows on one card. */
@Composable
fun PanelGroup(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().card(14.dp).padding(6.dp)) { content() }
}
