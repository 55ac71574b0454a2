package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private const val REALMS_MAX_HEIGHT = 300f
private const val REALM_ROW_GAP = 14f

// Realms section: a header, then either a vertical list of realm rows or a grid of realm cards.
@Composable
private fun RealmsSection(lobby: LobbyShell, realms: List<RealmEntry>, listView: Boolean, modifier: Modifier) {
	Column(
		modifier = modifier,
		verticalArrangement = Arrangement.spacedBy(if (listView) REALM_ROW_GAP.dp else PageGrid.gap),
		horizontalAlignment = Alignment.Start
	) {
		// The count comes from all of LobbyRealms.realms, not the list passed in, so it can differ
		// from the rows drawn.
		RealmsHeader(lobby, LobbyRealms.realms.size)
		// The header stays visible when collapsed or empty.
		if (!LobbyRealms.collapsed && realms.isNotEmpty()) {
			// Capped at 300dp; longer content scrolls inside instead of pushing the page.
			Column(
				Modifier.fillMaxWidth().heightIn(max = REALMS_MAX_HEIGHT.dp).verticalScroll(rememberScrollState()),
				verticalArrangement = Arrangement.spacedBy(if (listView) REALM_ROW_GAP.dp else PageGrid.gap),
				horizontalAlignment = Alignment.Start
			) {
				// Keying by realm.key keeps each row's remembered state with its realm when the
				// list reorders or shrinks.
				if (listView) for (realm in realms) key(realm.key) { RealmRow(lobby, realm) }
				else RealmCardGrid(lobby, realms)
			}
		}
	}
}

// Card grid laid out against the available width.
@Composable
private fun RealmCardGrid(lobby: LobbyShell, realms: List<RealmEntry>) {
	BoxWithConstraints(Modifier.fillMaxWidth()) { realmCardGridContent(realms, lobby, this) }
}
