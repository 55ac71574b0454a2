package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.polyplus.client.gui.lobbysocial.AbovePopup
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.PartyRepository

// Button that toggles a popup above it for inviting players to the party.
@Composable
fun InviteButton(party: Party?) {
    // Remembered before the permission check so the open flag keeps its slot and value across
    // recompositions where inviting is not allowed.
    var open by remember { mutableStateOf(false) }
    if (!PartyRepository.canInvite(party)) return

    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            themedIcon("assets/polyplus/mainmenu/user-plus-01.svg"),
            if (open) null else "Invite to party",
            Modifier,
        ) {
            open = !open
        }

        // While open, Escape and the popup's dismiss callback both reset the flag, so the button
        // is not the only way to close it.
        if (open) {
            EscapeCloses { open = false }
            AbovePopup(true, { open = false }) {
                InvitePopupContent(party)
            }
        }
    }
}

@Composable
private fun InvitePopupContent(party: Party?) {
}
