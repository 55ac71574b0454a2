/*
 * Compose calls dispose when the owning DisposableEffect leaves composition or its keys change,
 * and these steps run in order, saving the open chat while page is still set.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.runtime.DisposableEffectResult

import org.melmevik.polyplus.client.gui.lobbysocial.SocialChatLink
import org.melmevik.polyplus.client.party.PartyJoin

/**
 * The window's teardown effect: save the open chat, leave the chat page, close the
 * chat link, and cancel any pending party join.
 */
internal class SocialWindowDispose(private val window: SocialWindowState) : DisposableEffectResult {
    override fun dispose() {
        window.saveOpenChat()
        window.page = null
        SocialChatLink.close()
        PartyJoin.cancel()
    }
}
