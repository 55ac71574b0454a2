/*
 * Implements SocialHost for the pause screen by sending each join request, with its
 * LobbyServerData, straight to PartyJoin.server.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.lobby.LobbyServerData
import org.melmevik.polyplus.client.party.PartyJoin

internal object PauseHost : SocialHost {
    override fun join(data: LobbyServerData) {
        PartyJoin.server(data)
    }
}
