/*
 * Cleans up when the social window leaves composition: it drops the page reference, closes the
 * chat link and cancels the party join.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.runtime.DisposableEffectResult
import org.melmevik.polyplus.client.gui.lobbysocial.SocialChatLink
import org.melmevik.polyplus.client.party.PartyJoin

@Suppress("unused")
class WindowDisposeEffect(private val window: SocialWindowState) : DisposableEffectResult {
    /**
     * With page null, the window's back and show calls skip clearing a selection.
     */
    override fun dispose() {  window.page = null
            SocialChatLink.close( )
            PartyJoin.cancel( ) }
}
