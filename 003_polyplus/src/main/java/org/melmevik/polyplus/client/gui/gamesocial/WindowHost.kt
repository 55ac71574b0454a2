package org.melmevik.polyplus.client.gui.gamesocial

import net.minecraft.class_642
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.party.PartyJoin

/**
 * The social window's [SocialHost]. Joining from the social window requests the join through [PartyJoin].
 */
internal object WindowHost : SocialHost {
    /**
     * Hands the server data to PartyJoin rather than joining here.
     */
    override fun join(data: class_642) { PartyJoin.server(data) }
}
