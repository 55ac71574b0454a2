package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.PolyPlusLobbyConfig

@Composable
private fun friendsColumnContent(
    friends: List<OnlineFriend>,
    columnScope: ColumnScope,
) {
    // Runs in the caller's ColumnScope, so each friend row is emitted straight into the caller's
    // column rather than a new one.
    columnScope.apply {
        friends.forEach { friend ->
            Row(
                modifier = lobbyHover(friend.name)
                    .fillMaxWidth()
                    .card(8.dp)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PlayerHead(
                    friend.seed,
                    38.dp,
                    Modifier,
                    shape = headShape(38.dp),
                )
                // Weight 1f gives the text the width left after the head and spacing, which is
                // what lets long names and details ellipsize instead of pushing the row wider.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = friend.name,
                        style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                    )
                    Text(
                        text = friend.detail,
                        color = OneConfigTheme.current.mutedText,
                        style = OneConfigTheme.current.typography.small,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                    )
                }
            }
        }
    }
}

@Composable
private fun serverFilterTabs(filter: MutableState<ServerFilter>) {
    // One tab per ServerFilter entry, in declaration order.
    UnderlineTabs(
        tabs = ServerFilter.entries.map { TabItem(it, it.label) },
        selected = filter.value,
        onSelected = remember { { value: ServerFilter -> filter.value = value } },
    )
}

/**
 * Only updates the in-memory query; unlike the list view toggle, nothing is persisted.
 */
private fun serverQueryChanged(query: MutableState<String>, value: String) {
    query.value = value
}

// Persists the chosen server list layout.
private fun listViewChanged(listView: MutableState<Boolean>, value: Boolean) {
    // The UI state changes before saving, so the layout switches even if saving fails.
    listView.value = value
    PolyPlusLobbyConfig.serverListView = value
    PolyPlusLobbyConfig.save()
}
