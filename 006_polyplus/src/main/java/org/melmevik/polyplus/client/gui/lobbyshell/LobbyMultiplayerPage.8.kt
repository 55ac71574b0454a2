package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

private val SERVER_CARD_ICON = 0f.dp

// One realm entry in the lobby list: head, name and more-menu, with hover, selection,
// click and context-menu handling.
@Composable
private fun RealmCard(lobby: LobbyShell, realm: RealmEntry, modifier: Modifier) {
    val hover = rememberHoverState()
    val selected = lobby.isSelected(realm)
    // Keyed on lobby and realm, so the lambda keeps its identity across recompositions and is
    // rebuilt only when either one changes.
    val playRealm = remember(lobby, realm) { { lobby.playRealm(realm) } }
    val select = remember(lobby, realm) { { lobby.select(realm) } }
    val onClick = rememberCardClick(playRealm, select)
    val cardModifier = cardFrame(modifier, selected, hover.hovered)
        .contextMenu { realmMenuItems(lobby, realm) }
        .hoverable(hover.interactionSource)
    // The selected argument is true when the realm is selected and null otherwise, never false.
    Box(
        modifier = cardModifier.oneConfigClickable(
            realm.name,
            onClick,
            selected = selected.takeIf { it },
            shape = OneConfigTheme.shape(16.dp),
        ),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RealmHead(realm, SERVER_CARD_ICON)
            // The weighted box takes the width left after the head and more-menu are measured, so
            // the menu stays at the row's end.
            Box(Modifier.weight(1f)) { RealmText(realm, lobby.servers.isRealmPinned(realm.id)) }
            RealmMoreMenu(lobby, realm)
        }
    }
}
