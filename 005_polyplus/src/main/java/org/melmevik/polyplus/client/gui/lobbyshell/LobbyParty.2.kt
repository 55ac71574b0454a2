/*
 * Renders a party as a grid of seats. partyCells turns the Party into cells, and a null may be
 * appended to stand for the invite slot. The list is then chunked into rows of columns items. Each
 * row gives its children equal weights, so every seat has the same width whatever its content.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.gui.lobbysocial.PartyCell
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.gui.lobbysocial.partyCells
import org.melmevik.polyplus.client.gui.socialControlBackground
import org.melmevik.polyplus.client.gui.socialFieldShape
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.PartyRepository

// Lays out the party's seats in rows of a given column count, draws an invite seat for
// a free slot, and fills occupied slots with a party entry.
@Composable
fun PartySeats(host: SocialHost, party: Party, columns: Int, inviteSeat: Boolean = false) {
    val cells = partyCells(party)
    // Leave one free seat for an invite when the last row has room.
    val seats = if (inviteSeat && PartyRepository.canInvite(party) && cells.size % columns != 0) cells + null else cells
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        seats.chunked(columns).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { cell ->
                    if (cell == null) {
                        InviteSeat(party, Modifier.weight(1f))
                    } else {
                        // Keying by id keeps each member's composition state with that member when
                        // the roster reorders.
                        key(cell.id) {
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(socialFieldShape)
                                    .background(socialControlBackground)
                                    .padding(10.dp),
                            ) {
                                PartyEntry(host, party, cell, RosterTier.Full, Modifier.fillMaxWidth())
                            }
                        }
                    }
                }
                // Pads a short last row with weighted spacers so its seats stay column-width. With
                // 4 seats and 3 columns, the last row gets 2 spacers.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
