package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.PresenceDot
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.gui.lobbysocial.PartyCell
import org.melmevik.polyplus.client.gui.lobbysocial.seedOf

/**
 * A single party member: their [PlayerHead], a ring while they are speaking, and a corner marker
 * for a muted mic or the online presence dot. The mute marker and the presence dot are mutually
 * exclusive and never stack.
 */
@Composable
private fun EntryHead(cell: PartyCell, modifier: Modifier) {
    // The Box is not clipped, so the corner markers, offset past its bottom-right edge, overhang
    // the head instead of being cut off.
    Box(modifier) {
        // The border and the clip use the same headShape(EntryHead), so the speaking ring follows
        // the head's outline. Changing one shape without the other misaligns the ring.
        PlayerHead(
            playerId = seedOf(cell.id), size = EntryHead,
            // A ring in the success colour while the player is speaking.
            modifier = Modifier.then(if (cell.speaking) Modifier.border(1.dp, socialSuccessColor, headShape(EntryHead)) else Modifier),
            shape = headShape(EntryHead),
        )

        // Mute is checked first, so it takes precedence over presence even for self or an online
        // member.
        if (cell.muted) {
            // A muted mic *replaces* the presence marker, drawn on a small popup-backdrop badge so the
            // danger icon reads against the head.
            Box(
                Modifier.align(Alignment.BottomEnd).offset(4.dp, 4.dp).size(16.dp).clip(OneConfigTheme.shape(5.dp))
                    .background(OneConfigTheme.current.popupBackground),
                contentAlignment = Alignment.Center,
            ) { LobbyIcon("microphone-off-01", color = socialDangerText, size = 11.dp) }
        } else {
            // A small presence marker in the anchor's corner, on the component backdrop. Self always
            // counts as online; a member without data counts as offline.
            val online = cell.self || cell.member?.online == true
            // The 10dp dot shifted by 3dp overhangs the corner by 3dp, slightly less than the 16dp
            // mute badge's 4dp.
            PresenceDot(
                online = online, dot = 10.dp, modifier = Modifier.align(Alignment.BottomEnd).offset(3.dp, 3.dp),
                scrim = OneConfigTheme.current.componentBackground,
            )
        }
    }
}
