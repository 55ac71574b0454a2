package org.melmevik.polyplus.client.gui.gamesocial

import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.lobby.LobbyServerData
import org.melmevik.polyplus.client.party.PartyJoin

/**
 * Social host for the game-social window: joins the server picked in the list.
 */
internal object WindowHost : SocialHost {
    /**
     * Joins the picked server through PartyJoin.server, passing its data unchanged.
     */
    override fun join(data: LobbyServerData) {
        PartyJoin.server(data)
    }
}
