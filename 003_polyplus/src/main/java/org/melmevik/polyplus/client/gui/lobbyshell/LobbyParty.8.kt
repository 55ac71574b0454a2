package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.polyplus.client.gui.socialDangerColor
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.lobbysocial.AbovePopup
import org.melmevik.polyplus.client.network.http.responses.Party

@Composable
fun PartyButtons(party: Party?, onVoice: (() -> Unit)? = null) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        InviteButton(party)
        // The invite button is shown even with no party, but the party menu needs a party, so it
        // appears only when one exists.
        if (party != null) PartyMenuButton(party, onVoice)
    }
}

@Composable
private fun MicBlockedButton(notice: String, blocked: Boolean) {
    // Kept across recompositions and reset to closed when the button leaves composition.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // The tooltip is hidden while the popup is open.
        IconButton(
            themedIcon("alert-circle"),
            if (open) null else if (blocked) "Can't talk" else "No sound yet",
            null,
            Modifier,
            null,
            socialDangerColor,
            TooltipPlacement.BelowStart,
            { open = !open },
        )
        // Escape, a dismiss of the popup and a second click all clear the same flag, so any of
        // them closes it.
        if (open) {
            EscapeCloses { open = false }
            AbovePopup(left = true, onDismiss = { open = false }) {
                // Only the blocked case shows the caller's notice.
                LobbyMenuItem(
                    "Microphone blocked",
                    if (blocked) notice else "No audio has played yet — the persistent audio " +
                    "route did not play. Check this instance's audio routing."
                )
            }
        }
    }
}
