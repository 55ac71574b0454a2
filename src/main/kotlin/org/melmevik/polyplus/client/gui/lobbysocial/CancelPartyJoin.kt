/*
 * Adapts a PartyJoin into a no-argument function whose invocation cancels it.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import org.melmevik.polyplus.client.party.PartyJoin

private class CancelPartyJoin(private val receiver: PartyJoin) : () -> Unit {
    override fun invoke() = receiver.cancel()
}
