package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.polyplus.client.gui.lobbysocial.InboxItem
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPageState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialSnapshot
import org.melmevik.polyplus.client.gui.lobbysocial.ThreadList
import org.melmevik.polyplus.client.gui.lobbysocial.rememberSocialListState

@Composable
internal fun LeftPane(
    window: SocialWindowState,
    state: SocialPageState,
    snapshot: SocialSnapshot,
    invites: List<InboxItem>,
    reconnecting: Boolean,
    onClose: () -> Unit,
    modifier: Modifier,
) {
    val list = rememberSocialListState(state.source, snapshot, true)
    // Holds the user's pick across recompositions. The Special fallback below never writes back
    // here, so Special reappears once a special target returns.
    val chosen = remember { mutableStateOf(LeftTab.Chats) }
    val active = chosenTab(chosen)
    // The Special tab only exists while the snapshot has a special target; otherwise fall back to Chats.
    val tab = if (active == LeftTab.Special && !snapshot.specialTarget) LeftTab.Chats else active
    Column(
        modifier = modifier.padding(start = Inset, top = 16.dp, end = Inset),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SelfHeader(state, snapshot, reconnecting, onClose, Modifier.padding(horizontal = Inset), invites)
        TextField(
            value = list.query,
            onValueChange = { q -> onQueryChange(list, state, q) },
            modifier = Modifier.padding(horizontal = Inset).fillMaxWidth().height(38.dp),
            placeholder = "Search friends and chats",
            icon = "search",
            left = { searchFieldContent(list, snapshot, tab) },
            maxLength = 64,
            textSize = 14.sp,
        )
        Row(
            modifier = Modifier.padding(horizontal = Inset).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Inset),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the row width evenly between the two chips.
            PartyChip(window, snapshot, Modifier.weight(1f))
            WorldChip(window, snapshot, Modifier.weight(1f))
        }
        // Tabs highlight the resolved tab, while a pick is stored through onTabChange into chosen.
        Tabs(list, snapshot, tab, Modifier.padding(horizontal = Inset)) { picked -> onTabChange(chosen, list, picked) }
        // The weight makes the body take the Column's leftover height, keeping VoiceStrip at the
        // bottom.
        val body = Modifier.fillMaxWidth().weight(1f)
        // A non-blank query overrides every tab and shows search results; a query of only
        // whitespace counts as blank and leaves the tab body in place.
        when {
            list.query.isNotBlank() -> SearchResults(state, list, snapshot, tab != LeftTab.Friends, body)
            tab == LeftTab.Friends -> FriendsBody(window, state, snapshot, body)
            tab == LeftTab.Groups -> GroupsBody(state, list, snapshot, body)
            else -> ThreadList(state, list, snapshot, body)
        }
        VoiceStrip(window)
    }
}
