package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import net.minecraft.client.multiplayer.ServerData
import org.melmevik.polyplus.client.party.LeaderFollow

/**
 * What a social screen needs from the screen hosting it: how to join a server.
 */
interface SocialHost {
    /** Connect to [data]. */
    fun join(data: ServerData)
}

/** Connect to [address] as a plain server, using [name] as the server label. */
fun SocialHost.joinAddress(address: String, name: String = address) {
    join(ServerData(name, address, ServerData.Type.OTHER))
}

/**
 * Ties this social screen to [LeaderFollow]: once the current [LeaderFollow.card] is cleared,
 * the follow is dismissed and the host joins the card's address. Renders nothing.
 */
@Composable
fun LeaderJoinEffect(host: SocialHost) {
    // With no card to follow there is nothing to watch, so no effect is started.
    val card = LeaderFollow.card ?: return
    // Keyed on the card and its cleared flag, so the effect runs again when either changes, and
    // the join happens once the flag turns true.
    LaunchedEffect(card, card.cleared) {
        if (card.cleared) {
            LeaderFollow.dismiss()
            host.joinAddress(card.address)
        }
    }
}
