package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import org.melmevik.polyplus.client.lobby.LobbyServerData
import org.melmevik.polyplus.client.party.LeaderFollow

/** how social actions reach the screen hosting them. */
interface SocialHost {
    /** joins a resolved server target. */
    fun join(data: LobbyServerData)
}

/** joins a bare address, named after the address unless a name is given. */
fun SocialHost.joinAddress(address: String, name: String = address) =
    join(LobbyServerData(name = name, ip = address, type = LobbyServerData.Type.OTHER))

/**
 * while following the party leader, joins the leader's address once the follow card is cleared.
 */
@Composable
fun LeaderJoinEffect(host: SocialHost) {
    // Without a follow card there is nothing to watch, so no effect is started.
    val card = LeaderFollow.card ?: return
    // Keyed on cleared as well, so the block reruns when the flag flips and not only when the card
    // changes.
    LaunchedEffect(card, card.cleared) {
        if (card.cleared) {
            LeaderFollow.dismiss()
            host.joinAddress(card.address)
        }
    }
}
