package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import net.minecraft.client.multiplayer.ServerData
import org.melmevik.polyplus.client.party.LeaderFollow

/** Open the given server. */
internal fun SocialHost.joinAddress(address: String, name: String = address) {
    join(ServerData(name, address, ServerData.Type.OTHER))
}

/**
 * Auto-join the leader's server once their card is cleared. The card is dismissed before joining,
 * so `join` fires at most once per card.
 */
@Composable
internal fun LeaderJoinEffect(host: SocialHost) {
    // With no card, no effect is launched.
    val card = LeaderFollow.card ?: return
    // Keyed on cleared as well as the card, so the effect restarts when the same card becomes
    // cleared.
    LaunchedEffect(card, card.cleared) {
        if (card.cleared) {
            LeaderFollow.dismiss()
            host.joinAddress(card.address)
        }
    }
}
