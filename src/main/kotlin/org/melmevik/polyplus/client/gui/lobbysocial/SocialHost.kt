package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import net.minecraft.class_642
import org.melmevik.polyplus.client.party.LeaderFollow

// What the social pages use to join a server.
interface SocialHost {
    /** Joins the server described by [data]. */
    fun join(data: class_642)
}

/** A join built from a bare address, named after the address unless [name] is given. */
internal fun SocialHost.joinAddress(address: String, name: String = address) =
    join(class_642(name, address, class_642.class_8678.field_45611))

/** Once [LeaderFollow]'s card is cleared, dismisses it and joins the card's address through [host]. */
@Composable
internal fun LeaderJoinEffect(host: SocialHost) {
    // With no card, the effect below leaves composition and any running one is cancelled.
    val card = LeaderFollow.card ?: return
    // Keyed on the cleared flag as well, so the effect reruns when it flips on the same card.
    LaunchedEffect(card, card.cleared) {
        if (card.cleared) {
            LeaderFollow.dismiss()
            host.joinAddress(card.address)
        }
    }
}
