/*
 * Implements the social host's join by sending each chosen server to the party join flow.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import net.minecraft.client.multiplayer.ServerData
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.party.PartyJoin

/** Forwards a join to [PartyJoin]. */
internal object WindowHost : SocialHost {
    /**
     * Hands the server data straight to PartyJoin without checking it first.
     */
    override fun join(data: ServerData) {
        PartyJoin.server(data)
    }
}
