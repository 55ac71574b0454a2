package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.PanelPageColumn
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/**
 * Panel with a back/title/refresh header above the slots of every group, with up/down arrow keys
 * bound to the slot list.
 */
@Composable
fun EquippedRail(
    groups: List<RailGroup>,
    title: String,
    activeType: CosmeticType?,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onSelect: (CosmeticType) -> Unit,
    modifier: Modifier,
) {
    // Flattened once per groups instance, so slot indices run through all groups in list order.
    val slots = remember(groups) { groups.flatMap { it.slots } }
    // One requester per slot, at the same index. Keyed on the count only, so new groups with the
    // same number of slots keep the old requesters.
    val requesters = remember(slots.size) { List(slots.size) { FocusRequester() } }
    val scope = rememberCoroutineScope()

    Column(modifier = modifier.panel()) {
        Row(
            modifier = Modifier.fillMaxWidth().height(RailHeaderHeight).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlineIconButton("left-arrow", onClick = onBack)
            Text(
                title,
                Modifier.weight(1f),
                style = OneConfigTheme.current.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            IconButton("refresh", "Refresh", onRefresh)
        }
        // Up/down arrows move the selection through the rail's slots.
        val keyHandler: (KeyEvent) -> Boolean = remember(slots, activeType, onSelect, scope, requesters) {
            { event: KeyEvent ->
                if (event.type != KeyEventType.KeyDown) false else when (event.key) {
                    // Down passes +1 and Up passes -1 as the step.
                    Key.DirectionDown -> equippedRailStep(slots, onSelect, scope, activeType, requesters, 1)
                    Key.DirectionUp -> equippedRailStep(slots, onSelect, scope, activeType, requesters, -1)
                    else -> false
                }
            }
        }
        // The preview handler sees arrow keys before the column's children do. Returning false for
        // other keys and key-ups lets them pass through.
        PanelPageColumn(modifier = Modifier.weight(1f).onPreviewKeyEvent(keyHandler)) {
            equippedRailContent(groups, requesters, activeType, onSelect)
        }
    }
}
