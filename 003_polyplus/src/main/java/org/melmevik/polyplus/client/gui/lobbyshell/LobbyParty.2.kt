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
import org.melmevik.polyplus.client.gui.socialControlBackground
import org.melmevik.polyplus.client.gui.socialFieldShape
import org.melmevik.polyplus.client.gui.lobbysocial.PartyCell
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.gui.lobbysocial.partyCells
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.PartyRepository

// Lays out the party cells in rows of `columns`, adding an invite seat when allowed.
@Composable
fun PartySeats(host: SocialHost, party: Party, columns: Int, inviteSeat: Boolean = false) {
    // columns must be positive. A zero makes the modulo below throw, and chunked rejects anything
    // below one.
    val cells = partyCells(party)
    // A free seat can be invited into unless the cells already fill the whole grid.
    val free = inviteSeat && PartyRepository.canInvite(party) && cells.size % columns != 0
    // A null entry marks the invite seat and goes last, so it lands in the partly filled final
    // row. For example, 5 cells in 3 columns give rows of 3 and 2 plus the invite seat. With 0
    // cells the remainder is 0, so no seat is added.
    val seats: List<PartyCell?> = if (free) cells + null else cells
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        seats.chunked(columns).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (cell in row) {
                    if (cell == null) {
                        // The invite seat gets the same weight as a member cell, so the row stays
                        // evenly split.
                        InviteSeat(party, Modifier.weight(1f))
                        continue
                    }
                    // Keying by cell id keeps each entry's remembered state with its member when
                    // the roster reorders or shrinks.
                    key(cell.id) {
                        Box(
                            Modifier
                                .weight(1f)
                                .clip(socialFieldShape)
                                .background(socialControlBackground)
                                .padding(10.dp),
                        ) {
                            PartyEntry(host, party, cell, RosterTier.Full, Modifier.fillMaxWidth())
                        }
                    }
                }
                // Pad the last row so its cells keep the same width as a full row.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
