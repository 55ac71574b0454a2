package org.melmevik.polyplus.client.gui.screens.realms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.minecraft.class_4877
import org.melmevik.polyplus.client.gui.lobbyshell.PageGrid

// Lays out realm cards in rows, with as many columns as fit the available width.
@Composable
private fun BoxWithConstraintsScope.realmGridContent(screen: RealmsShellScreen, servers: List<class_4877>) {
    val gap = PageGrid.Gap
    // n cards need n*CardMinWidth + (n-1)*gap, so n fits while n <=
    // (maxWidth+gap)/(CardMinWidth+gap). For example, 500 wide, 150 cards and a 10 gap give
    // 510/160, which truncates to 3. The floor of 1 keeps chunked from getting size 0, which
    // throws.
    val columns = maxOf(1, ((maxWidth + gap) / (CardMinWidth + gap)).toInt())
    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
        servers.chunked(columns).forEach { rowServers ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top
            ) {
                rowServers.forEach {
                    // Keying each card keeps its remembered state with the same server when the
                    // list reorders.
                    key(it.field_22599) { RealmCard(screen, it, modifier = Modifier.weight(1f)) }
                }
                // Pad a short last row so its cards keep the same width as the rows above.
                repeat(columns - rowServers.size) { Spacer(modifier = Modifier.weight(1f)) }
            }
        }
    }
}
