/*
 * Pause-screen SocialHost that joins a chosen server by handing it to PartyJoin.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import net.minecraft.client.multiplayer.ServerData
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.party.PartyJoin

internal object PauseHost : SocialHost {

    override fun join(data: ServerData) {
        PartyJoin.server(data)
    }
}
