package org.melmevik.polyplus.client.gui.pausescreen

import net.minecraft.class_642
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.party.PartyJoin

/**
 * The pause screen's social host: a join goes straight through PartyJoin.
 */
internal object PauseHost : SocialHost {
    override fun join(data: class_642) {
        // The server data is passed to PartyJoin.server unchanged.
        PartyJoin.server(data)
    }
}
