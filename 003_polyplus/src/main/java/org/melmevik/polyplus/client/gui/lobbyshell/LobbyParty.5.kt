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
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.gui.lobbysocial.PartyCell
import org.melmevik.polyplus.client.gui.lobbysocial.seedOf

/**
 * Draws a party member's head with its speaking, muted and presence indicators.
 */
@Composable
private fun EntryHead(cell: PartyCell, modifier: Modifier) {
    Box(modifier = modifier) {
        val seed = cell.id.seedOf()
        // bright green ring = this person's actually talking right now
        val speakingRing = if (cell.speaking) Modifier.border(1.dp, socialSuccessColor, headShape(entryHeadSize)) else Modifier
        // The border uses the same headShape(entryHeadSize) as the head so the ring follows its
        // outline; when not speaking, the empty Modifier leaves the head unbordered.
        PlayerHead(seed, size = entryHeadSize, modifier = Modifier.then(speakingRing), shape = headShape(entryHeadSize))
        // Muting takes precedence, so a muted member never shows a presence dot.
        if (cell.muted) {
            // muted icon replaces the status dot in the bottom-end corner
            Box(
                modifier = Modifier.align(Alignment.BottomEnd).offset(4.dp, 4.dp).size(16.dp)
                    .clip(ppShape(5.dp)).background(OneConfigTheme.current.popupBackground),
                contentAlignment = Alignment.Center,
            ) { LobbyIcon("microphone-off-01", tint = socialDangerText, size = 11.dp) }
        } else {
            // the local player always shows as online, others by their member's online flag
            val online = cell.self || cell.member?.online == true
            // A null member compares unequal to true, so a non-self cell without member data shows
            // as offline. The small offset pushes the dot past the head's corner.
            PresenceDot(online = online, size = 10.dp, modifier = Modifier.align(Alignment.BottomEnd).offset(3.dp, 3.dp), ringColor = OneConfigTheme.current.componentBackground)
        }
    }
}
